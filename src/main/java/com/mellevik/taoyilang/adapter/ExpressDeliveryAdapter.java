/*
 * Shows a list of express items for delivery, one row each with the courier logo, a status badge,
 * the company name, the tracking code, the time and a status description. The list is given in the
 * constructor and can be swapped through updateData. Row views are recycled through a ViewHolder
 * kept in each view's tag. The status code picks the badge text, text colour and background: red
 * for failure, the arrive colour for success, and grey for every other listed state.
 */
package com.mellevik.taoyilang.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.model.DeliveryExpressListModel;
import com.mellevik.taoyilang.util.Constant;
import com.mellevik.taoyilang.util.TimeUtils;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class ExpressDeliveryAdapter extends BaseAdapter {

    private Context context;
    /**
     * May be null; getCount then returns 0, so an empty or not-yet-loaded list shows no rows.
     */
    private List<DeliveryExpressListModel.DataBean.ResultBean> expressList;

    public ExpressDeliveryAdapter(Context context, List<DeliveryExpressListModel.DataBean.ResultBean> expressList) {
        this.context = context;
        this.expressList = expressList;
    }

    /**
     * Swaps in the new list without copying it and triggers a redraw.
     */
    public void updateData(List<DeliveryExpressListModel.DataBean.ResultBean> expressList) {
        this.expressList = expressList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return expressList != null ? expressList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return expressList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its views looked up only when there is no recycled view.
        // Otherwise the holder is taken from the tag. Since recycled views keep the previous
        // item's content, every field below is set on each call.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_delivery, null);
            holder = new ViewHolder();
            holder.iv_logo = convertView.findViewById(R.id.iv_logo);
            holder.tv_status = convertView.findViewById(R.id.tv_status);
            holder.tv_companyName = convertView.findViewById(R.id.tv_companyName);
            holder.tv_expressCode = convertView.findViewById(R.id.tv_expressCode);
            holder.tv_time = convertView.findViewById(R.id.tv_time);
            holder.tv_stateDes = convertView.findViewById(R.id.tv_stateDes);
            convertView.setTag(holder);
            AutoUtils.autoSize(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each status constant sets the badge text, colour and background together. A status that
        // matches no case sets none of them, so the badge keeps whatever it last showed.
        switch (expressList.get(position).getStatus()) {
            case Constant.EXPRESS_IN_STORAGE:
                holder.tv_status.setText("已入库");
                holder.tv_status.setTextColor(Color.parseColor("#808080"));
                holder.tv_status.setBackgroundResource(R.drawable.bg_state_gray);
                break;
            case Constant.EXPRESS_IN_DELIVERY:
                holder.tv_status.setText("派件中");
                holder.tv_status.setTextColor(Color.parseColor("#808080"));
                holder.tv_status.setBackgroundResource(R.drawable.bg_state_gray);
                break;
            case Constant.EXPRESS_DELIVERY_FAIL:
                holder.tv_status.setText("派件失败");
                holder.tv_status.setTextColor(Color.parseColor("#f03131"));
                holder.tv_status.setBackgroundResource(R.drawable.bg_state_red);
                break;
            case Constant.EXPRESS_DELIVERY_SUCCESS:
                holder.tv_status.setText("派件成功");
                holder.tv_status.setTextColor(context.getResources().getColor(R.color.arriveColor));
                holder.tv_status.setBackgroundResource(R.drawable.bg_state_arrive);
                break;
            case Constant.EXPRESS_IN_TRUCK:
                holder.tv_status.setText("已装车");
                holder.tv_status.setTextColor(Color.parseColor("#808080"));
                holder.tv_status.setBackgroundResource(R.drawable.bg_state_gray);
                break;
            case Constant.EXPRESS_RECEIVED:
                holder.tv_status.setText("已揽件");
                holder.tv_status.setTextColor(Color.parseColor("#808080"));
                holder.tv_status.setBackgroundResource(R.drawable.bg_state_gray);
                break;
            case Constant.EXPRESS_ARRIVE_STATION:
                holder.tv_status.setText("已到站点");
                holder.tv_status.setTextColor(Color.parseColor("#808080"));
                holder.tv_status.setBackgroundResource(R.drawable.bg_state_gray);
                break;
            case Constant.EXPRESS_ARRIVE_CENTER:
                holder.tv_status.setText("已到分拣中心");
                holder.tv_status.setTextColor(Color.parseColor("#808080"));
                holder.tv_status.setBackgroundResource(R.drawable.bg_state_gray);
                break;
        }

        // The logo path from the item is appended to a fixed host prefix. The placeholder shows
        // while the image loads and also replaces it if loading fails, so a recycled row never
        // keeps the previous item's logo.
        Glide.with(context).load("http://media.example" + expressList.get(position).getFastMailImageUrl())
                .placeholder(R.mipmap.cllection_placeholder)
                .error(R.mipmap.cllection_placeholder)
                .into(holder.iv_logo);

        // A colon follows the company name, and the tracking code sits in the next view, so the
        // row reads like "Company: code".
        holder.tv_companyName.setText(expressList.get(position).getFastMailName() + ":");
        holder.tv_expressCode.setText(expressList.get(position).getCode());
        // createTime goes to TimeUtils.millis2PackageTime as milliseconds, the same formatter the
        // other list adapters use.
        holder.tv_time.setText(TimeUtils.millis2PackageTime(expressList.get(position).getCreateTime()));
        holder.tv_stateDes.setText(expressList.get(position).getStatusDes());

        return convertView;
    }

    /**
     * Caches the row's child views so each rebind skips the findViewById lookups.
     */
    static class ViewHolder{
        ImageView iv_logo;
        TextView tv_status;
        TextView tv_companyName;
        TextView tv_expressCode;
        TextView tv_time;
        TextView tv_stateDes;
    }
}
