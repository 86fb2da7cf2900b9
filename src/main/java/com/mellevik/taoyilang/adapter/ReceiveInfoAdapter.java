/*
 * Turns a list of message entries into rows showing status text and a formatted time, with the
 * first row drawn in the app colour and a different line image. The list stays null until
 * updateData is called, so getCount reports zero rows before then. Each updateData call swaps the
 * whole list reference and asks the attached view to rebind.
 */
package com.mellevik.taoyilang.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.model.ReceiveInfoItemModel;
import com.mellevik.taoyilang.util.SynUtils;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class ReceiveInfoAdapter extends BaseAdapter {

    private Context context;
    private List<ReceiveInfoItemModel.DataBean.MessageListBean> listReceiveInfo;

    public ReceiveInfoAdapter(Context context) {
        this.context = context;
    }

    public void updateData(List<ReceiveInfoItemModel.DataBean.MessageListBean> listReceiveInfo) {
        this.listReceiveInfo = listReceiveInfo;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listReceiveInfo != null ? listReceiveInfo.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return listReceiveInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so the first-row
        // image and colours set below cannot carry over into another row; reusing views would
        // require resetting that styling for other positions.
        View view = View.inflate(context, R.layout.item_delivery_info, null);
        ViewHolder holder = new ViewHolder();
        holder.line_verticle = view.findViewById(R.id.line_verticle);
        holder.tv_delivery_info = view.findViewById(R.id.tv_delivery_info);
        holder.tv_delivery_time = view.findViewById(R.id.tv_delivery_time);
        view.setTag(holder);

        AutoUtils.autoSize(view);/**自适应适配*/

        if (position == 0) {
            holder.line_verticle.setImageResource(R.mipmap.line2);
            holder.tv_delivery_info.setTextColor(context.getResources().getColor(R.color.appColor));
            holder.tv_delivery_time.setTextColor(context.getResources().getColor(R.color.appColor));
        }

        holder.tv_delivery_info.setText(listReceiveInfo.get(position).getStatusDes());
        // The numeric creation time is converted to a string before SynUtils formats it for
        // display.
        holder.tv_delivery_time.setText(SynUtils.timeStamp2Date(String.valueOf(listReceiveInfo.get(position).getCreateTime())));

        return view;
    }

    static class ViewHolder {
        ImageView line_verticle;
        TextView tv_delivery_info;
        TextView tv_delivery_time;
    }

}
