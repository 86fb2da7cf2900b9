/*
 * Shows a list of received express items, one row each with a status badge, the tracking code, the
 * time and a status description. The list comes from the constructor or updateData. Rows are
 * recycled through a ViewHolder stored in the view's tag. The status mapping uses the same
 * constants, labels and colours as the delivery list, but there is no courier logo or company
 * name.
 */
package com.mellevik.taoyilang.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.model.ReceiveExpressListModel;
import com.mellevik.taoyilang.util.Constant;
import com.mellevik.taoyilang.util.TimeUtils;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class ExpressReceiveAdapter extends BaseAdapter {

    private Context context;
    /**
     * May be null; getCount then returns 0 and no row is bound.
     */
    private List<ReceiveExpressListModel.DataBean.ResultBean> expressList;

    public ExpressReceiveAdapter(Context context, List<ReceiveExpressListModel.DataBean.ResultBean> expressList) {
        this.context = context;
        this.expressList = expressList;
    }

    /**
     * Replaces the list reference and tells the list view to redraw all rows.
     */
    public void updateData(List<ReceiveExpressListModel.DataBean.ResultBean> expressList) {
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
        // Inflation and view lookup happen only for a new row; a recycled row reuses its tagged
        // holder, so each bind must reset every view it shows.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_receive, null);
            holder = new ViewHolder();
            holder.tv_status = convertView.findViewById(R.id.tv_status);
            holder.tv_expressCode = convertView.findViewById(R.id.tv_expressCode);
            holder.tv_time = convertView.findViewById(R.id.tv_time);
            holder.tv_stateDes = convertView.findViewById(R.id.tv_stateDes);
            convertView.setTag(holder);
            AutoUtils.autoSize(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Sets the badge text, colour and background for each known status: red for failure, the
        // arrive colour for success, grey for the rest. An unmatched status sets nothing and
        // leaves the badge as it was.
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

        // The code, time and description are written on every bind, overwriting whatever a
        // recycled row last showed.
        holder.tv_expressCode.setText(expressList.get(position).getCode());
        // createTime is formatted from milliseconds by TimeUtils.millis2PackageTime.
        holder.tv_time.setText(TimeUtils.millis2PackageTime(expressList.get(position).getCreateTime()));
        holder.tv_stateDes.setText(expressList.get(position).getStatusDes());

        return convertView;
    }

    /**
     * Holds the four views looked up once when a row is first inflated.
     */
    static class ViewHolder{
        TextView tv_status;
        TextView tv_expressCode;
        TextView tv_time;
        TextView tv_stateDes;
    }
}
