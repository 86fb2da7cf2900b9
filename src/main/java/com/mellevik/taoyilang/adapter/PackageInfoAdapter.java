/*
 * Shows a package's tracking history as a vertical timeline using the same row layout as the
 * delivery timeline. Each entry shows its status description and a formatted time. Only the first
 * row is highlighted in the app colour and gets the alternate line image.
 */
package com.mellevik.taoyilang.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.model.PackageInfoItemModel;
import com.mellevik.taoyilang.util.SynUtils;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class PackageInfoAdapter extends BaseAdapter {

    private Context context;
    /**
     * Null until updateData is called; getCount then returns 0.
     */
    private List<PackageInfoItemModel.DataBean.ResultBean> listPackageInfo;

    public PackageInfoAdapter(Context context) {
        this.context = context;
    }

    public void updateData(List<PackageInfoItemModel.DataBean.ResultBean> listPackageInfo) {
        this.listPackageInfo = listPackageInfo;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listPackageInfo != null ? listPackageInfo.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return listPackageInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call, so the first-row highlight can never appear on a
        // recycled view at another position.
        convertView = View.inflate(context, R.layout.item_delivery_info, null);
        ViewHolder holder = new ViewHolder();
        holder.line_verticle = convertView.findViewById(R.id.line_verticle);
        holder.tv_delivery_info = convertView.findViewById(R.id.tv_delivery_info);
        holder.tv_delivery_time = convertView.findViewById(R.id.tv_delivery_time);
        convertView.setTag(holder);
        AutoUtils.autoSize(convertView);
        // Only the entry at position 0 is highlighted; later rows keep the layout's default
        // colours and line.
        if (position == 0) {
            holder.line_verticle.setImageResource(R.mipmap.line2);
            holder.tv_delivery_info.setTextColor(context.getResources().getColor(R.color.appColor));
            holder.tv_delivery_time.setTextColor(context.getResources().getColor(R.color.appColor));
        }
        holder.tv_delivery_info.setText(listPackageInfo.get(position).getStatusDes());
        // createTime is converted to a String and formatted by SynUtils.timeStamp2Date, unlike the
        // list adapters that use TimeUtils.
        holder.tv_delivery_time.setText(SynUtils.timeStamp2Date(String.valueOf(listPackageInfo.get(position).getCreateTime())));
        return convertView;
    }


    static class ViewHolder {
        ImageView line_verticle;
        TextView tv_delivery_info;
        TextView tv_delivery_time;
    }
}
