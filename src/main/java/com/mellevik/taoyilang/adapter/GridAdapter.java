/*
 * Runs a picture grid in which the chosen image paths are shown with delete buttons, followed by
 * an "add" tile while there is room. Tapping delete only reports the index through
 * SynUtils.DeletePicCallBack. The grid changes only after the caller passes a new list to
 * updateData.
 */
package com.mellevik.taoyilang.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.util.SynUtils;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class GridAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<String> mImgUrls;
    private List<String> listImageUrl;
    private SynUtils.DeletePicCallBack callBack;

    public GridAdapter(Context context, final SynUtils.DeletePicCallBack callBack) {
        this.context = context;
        this.callBack = callBack;
        inflater = LayoutInflater.from(context);
    }

    public void updateData(List<String> mImgUrls) {
        this.mImgUrls = mImgUrls;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list gives 1 cell, the add tile. Otherwise the count is size + 1 unless there are
        // exactly 3 paths. For example, 2 paths give 3 cells (two images plus the add tile), while
        // 3 paths give 3 cells and no add tile.
        return mImgUrls != null ? (mImgUrls.size() != 3) ? mImgUrls.size() + 1 : mImgUrls.size() : 1;
    }

    @Override
    public Object getItem(int position) {
        return mImgUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates a new cell every time, so the visibility changes made below never leak into
        // another position.
        View view = inflater.inflate(R.layout.item_published_grida, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.image = view.findViewById(R.id.item_grida_image);
        holder.iv_delete = view.findViewById(R.id.iv_delete);
        AutoUtils.autoSize(view);
        // Positions below the list size show images; the position equal to the size, or position 0
        // when the list is null, is the add tile.
        if (mImgUrls != null && position != mImgUrls.size()) {
            Glide.with(context).load(mImgUrls.get(position)).into(holder.image);
            holder.iv_delete.setVisibility(View.VISIBLE);
            holder.iv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the cell's fixed position; the adapter itself removes nothing and
                    // does not refresh.
                    callBack.deletePicAndRefresh(position);
                }
            });
        } else {
            holder.image.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.tianjia_fbxq));
            holder.iv_delete.setVisibility(View.GONE);
            // If the add tile would fall at position 3, both the image and the delete button are
            // hidden, so the cell shows nothing.
            if (position == 3) {
                holder.image.setVisibility(View.GONE);
                holder.iv_delete.setVisibility(View.GONE);
            }
        }
        return view;
    }

    public class ViewHolder {
        public ImageView image;
        public ImageView iv_delete;
    }
}
