/*
 * Renders an ordered list of route stations as a vertical timeline: each row gets a status dot,
 * connecting lines above and below, start or end markers, and an arrive button. Tapping that
 * button opens a confirmation dialog. Confirming passes the tapped station's id, plus the next
 * station's id or 0 for the final station, to the ArriveClickCallBack given at construction.
 * updateData replaces the list and triggers a rebind, and a null list yields no rows.
 */
package com.mellevik.taoyilang.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.model.RouteModel;
import com.mellevik.taoyilang.util.InterfaceUtils;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class RouteListAdapter extends BaseAdapter {

    private Context context;
    private List<RouteModel.DataBean> stationList;
    /**
     * Receives confirmed arrivals; it is invoked from dialog button handlers, so it runs on the UI
     * thread.
     */
    private InterfaceUtils.ArriveClickCallBack arriveClickCallBack;

    public RouteListAdapter(Context context, List<RouteModel.DataBean> stationList,InterfaceUtils.ArriveClickCallBack arriveClickCallBack) {
        this.context = context;
        this.stationList = stationList;
        this.arriveClickCallBack = arriveClickCallBack;
    }

    public void updateData(List<RouteModel.DataBean> stationList) {
        this.stationList = stationList;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return stationList != null ? stationList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return stationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Each call inflates a fresh row rather than reusing convertView, so visibility and
        // colours set for one status or position never leak into another row.
        View view = View.inflate(context, R.layout.item_route, null);
        ViewHolder holder = new ViewHolder();
        holder.line_top = view.findViewById(R.id.line_top);
        holder.line_bottom = view.findViewById(R.id.line_bottom);
        holder.iv_dot = view.findViewById(R.id.iv_dot);
        holder.iv_port = view.findViewById(R.id.iv_port);
        holder.rl_arrive = view.findViewById(R.id.rl_arrive);
        holder.tv_stationName = view.findViewById(R.id.tv_stationName);

        AutoUtils.autoSize(view);/**自适应适配*/

        holder.tv_stationName.setText(stationList.get(position).getRouteName());

        // Status picks the dot image and the arrive button's visibility: 0 shows a gray dot with
        // no button, 1 a blue dot and an app-coloured name, and 2 the arrived blue dot with the
        // button shown. Any other value leaves the layout defaults.
        switch (stationList.get(position).getStatus()) {
            case 0:
                holder.iv_dot.setImageResource(R.mipmap.point_gray);
                holder.rl_arrive.setVisibility(View.GONE);
                break;
            case 1:
                holder.iv_dot.setImageResource(R.mipmap.point_blue);
                holder.tv_stationName.setTextColor(context.getResources().getColor(R.color.appColor));
                holder.rl_arrive.setVisibility(View.GONE);
                break;
            case 2:
                holder.iv_dot.setImageResource(R.mipmap.point_blue_arrived);
                holder.tv_stationName.setTextColor(context.getResources().getColor(R.color.appColor));
                holder.rl_arrive.setVisibility(View.VISIBLE);
                break;
        }

        // This runs after the status switch, so the red start colour and green end colour override
        // any app colour set above. A one-item list only reaches the first branch, so its single
        // row gets the start marker and never the end marker.
        if (position == 0) {
            holder.line_top.setVisibility(View.GONE);
            holder.line_bottom.setVisibility(View.VISIBLE);
            holder.iv_port.setVisibility(View.VISIBLE);
            holder.iv_port.setImageResource(R.mipmap.home_icon_start);
            holder.tv_stationName.setTextColor(Color.parseColor("#f03131"));
        } else if (position == stationList.size() - 1) {
            holder.line_top.setVisibility(View.VISIBLE);
            holder.line_bottom.setVisibility(View.GONE);
            holder.iv_port.setVisibility(View.VISIBLE);
            holder.iv_port.setImageResource(R.mipmap.home_icon_end);
            holder.tv_stationName.setTextColor(Color.parseColor("#2cc87d"));
        } else {
            holder.line_bottom.setVisibility(View.VISIBLE);
            holder.line_top.setVisibility(View.VISIBLE);
            holder.iv_port.setVisibility(View.GONE);
        }

        // position is captured when the row is bound, but stationList is read when the tap
        // happens, so a list swapped in by updateData in between is indexed with the old position.
        holder.rl_arrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-final station has a successor, so position + 1 is read only in this
                // branch; for example, tapping index 2 of 5 stations reports the ids of stations 2
                // and 3.
                if(position != stationList.size()-1){
                    new AlertDialog.Builder(context).setTitle("提示").setMessage("确认到达"+stationList.get(position).getRouteName()+"?")
                            .setPositiveButton("确认到达", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    arriveClickCallBack.submitArriveStation(stationList.get(position).getId(),stationList.get(position+1).getId());
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        // Cancelling does nothing beyond the dialog's default dismissal.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();

                }else{
                    new AlertDialog.Builder(context).setTitle("提示").setMessage("确认到达"+stationList.get(position).getRouteName()+"?")
                            .setPositiveButton("确认到达", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The final station has no next stop, so 0 is passed as the
                                    // second id.
                                    arriveClickCallBack.submitArriveStation(stationList.get(position).getId(),0);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();

                }

            }
        });

        return view;
    }

    static class ViewHolder {
        View line_top;
        View line_bottom;
        ImageView iv_dot;
        ImageView iv_port;
        TextView tv_stationName;
        RelativeLayout rl_arrive;
    }
}
