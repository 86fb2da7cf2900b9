/*
 * Grid adapter for the images of a failed delivery. updateData swaps in a list of server-relative
 * paths, and getView loads each path into a reused cell with its delete icon hidden.
 */
package com.mellevik.taoyilang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.mellevik.taoyilang.R;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

/**
 * 派件失败的图片，每张一格，不可删除
 */
public class FailImageGridAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<String> imageUrls;

    public FailImageGridAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * 图片路径（服务器返回的相对路径），为null时没有格子
     */
    public void updateData(List<String> imageUrls) {
        this.imageUrls = imageUrls;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list yields an empty grid.
        return imageUrls != null ? imageUrls.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return imageUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
            holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.item_grida_image);
            holder.iv_delete = convertView.findViewById(R.id.iv_delete);
            // Hidden once when the cell is created; recycled cells stay hidden because nothing
            // shows the icon again.
            holder.iv_delete.setVisibility(View.GONE);
            convertView.setTag(holder);
            // AutoUtils scales each new cell once; recycled cells are already sized.
            AutoUtils.autoSize(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The relative path is appended to a fixed host prefix before Glide loads it into the
        // reused image view, replacing whatever the cell showed before.
        Glide.with(context).load("http://images.example" + imageUrls.get(position)).into(holder.image);
        return convertView;
    }

    static class ViewHolder {
        ImageView image;
        ImageView iv_delete;
    }
}
