/*
 * Backs a timeline list of tracking entries for one express item. The caller hands over the
 * entries, the item's status and its id through updateData, and each row shows a description and a
 * formatted time. Only the first row is styled: it is highlighted in the app colour, or in red
 * when the status is a delivery failure. In the failure case the first row also gets a "check
 * detail" link that opens DeliveryFailActivity for that id.
 */
package com.mellevik.taoyilang.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.activity.DeliveryFailActivity;
import com.mellevik.taoyilang.model.DeliveryInfoItemModel;
import com.mellevik.taoyilang.util.Constant;
import com.mellevik.taoyilang.util.SynUtils;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class DeliveryInfoAdapter extends BaseAdapter {

    private Context context;
    /**
     * Stays null until updateData is first called, and getCount reports 0 until then, so the list
     * can be attached before any data arrives.
     */
    private List<DeliveryInfoItemModel.DataBean.SendFastMailListBean> listDeliveryInfoItemModel;
    /**
     * Applies to the whole list but is read only when binding row 0; it decides whether that row
     * turns red and shows the detail link.
     */
    private int status;
    private int fastMailId;

    public DeliveryInfoAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the entries, status and id together, then asks the list to redraw, so row 0 is
     * rebound with the new status.
     */
    public void updateData(List<DeliveryInfoItemModel.DataBean.SendFastMailListBean> listDeliveryInfoItemModel, int status, int fastMailId) {
        this.listDeliveryInfoItemModel = listDeliveryInfoItemModel;
        this.status = status;
        this.fastMailId = fastMailId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listDeliveryInfoItemModel != null ? listDeliveryInfoItemModel.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return listDeliveryInfoItemModel.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates a fresh row on every call and ignores convertView. Because of this, the row-0
        // colours and the visible detail link can never carry over onto another row's view.
        convertView = View.inflate(context, R.layout.item_delivery_info, null);
        ViewHolder holder = new ViewHolder();
        holder.line_verticle = convertView.findViewById(R.id.line_verticle);
        holder.tv_delivery_info = convertView.findViewById(R.id.tv_delivery_info);
        holder.tv_delivery_time = convertView.findViewById(R.id.tv_delivery_time);
        holder.tv_check_detail = convertView.findViewById(R.id.tv_check_detail);
        convertView.setTag(holder);
        AutoUtils.autoSize(convertView);
        // Only the first entry is highlighted; all other rows keep the colours and line image set
        // in the layout.
        if (position == 0) {
            holder.line_verticle.setImageResource(R.mipmap.line2);
            holder.tv_delivery_info.setTextColor(context.getResources().getColor(R.color.appColor));
            holder.tv_delivery_time.setTextColor(context.getResources().getColor(R.color.appColor));
            // For a failed delivery the red styling replaces the app colour set just above, and
            // the hidden detail link is made visible.
            if (status == Constant.EXPRESS_DELIVERY_FAIL) {
                holder.line_verticle.setImageResource(R.mipmap.red_line);
                holder.tv_delivery_info.setTextColor(context.getResources().getColor(R.color.red));
                holder.tv_delivery_time.setTextColor(context.getResources().getColor(R.color.red));
                holder.tv_check_detail.setVisibility(View.VISIBLE);
                holder.tv_check_detail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 跳转到派件失败详情页面
                        Intent intent = new Intent(context, DeliveryFailActivity.class);
                        // fastMailId is read from the field when the link is tapped, not when the
                        // row is bound, so a later updateData changes the id the detail page
                        // receives.
                        intent.putExtra("fastMailId", fastMailId);
                        context.startActivity(intent);
                    }
                });
            }
        }
        holder.tv_delivery_info.setText(listDeliveryInfoItemModel.get(position).getStatusDes());
        // The numeric createTime is turned into a String before SynUtils.timeStamp2Date formats
        // it.
        holder.tv_delivery_time.setText(SynUtils.timeStamp2Date(String.valueOf(listDeliveryInfoItemModel.get(position).getCreateTime())));
        return convertView;
    }


    static class ViewHolder {
        ImageView line_verticle;
        TextView tv_delivery_info;
        TextView tv_delivery_time;
        TextView tv_check_detail;
    }
}
