/*
 * Shows a list of packages, one row each with a status badge, the station name in brackets, the
 * package code, the time and a description. updateData supplies both the list and a display type.
 * The type only changes the label used for the arrival status. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package com.mellevik.taoyilang.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.model.PackageInfoListModel;
import com.mellevik.taoyilang.util.Constant;
import com.mellevik.taoyilang.util.TimeUtils;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class PackageListAdapter extends BaseAdapter {

    private Context context;
    private List<PackageInfoListModel.DataBean.ResultBean> packageList;
    /**
     * Starts at 1 and can only be changed through updateData; the constructor leaves it at 1.
     */
    private int type = 1;  //为2时到达状态显示已到分拣中心

    public PackageListAdapter(Context context, List<PackageInfoListModel.DataBean.ResultBean> packageList) {
        this.context = context;
        this.packageList = packageList;
    }

    /**
     * Sets the list and the type together before the redraw, so every row is rebound with the new
     * arrival label.
     */
    public void updateData(List<PackageInfoListModel.DataBean.ResultBean> packageList, int type) {
        this.packageList = packageList;
        this.type = type;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return packageList != null ? packageList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return packageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and looked up; a recycled one reuses its tagged holder and
        // keeps its old content until the fields below overwrite it.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_package, null);
            holder = new ViewHolder();
            holder.tv_packageState = convertView.findViewById(R.id.tv_packageState);
            holder.tv_stationName = convertView.findViewById(R.id.tv_stationName);
            holder.tv_packageCode = convertView.findViewById(R.id.tv_packageCode);
            holder.tv_time = convertView.findViewById(R.id.tv_time);
            holder.tv_stateDes = convertView.findViewById(R.id.tv_stateDes);
            convertView.setTag(holder);
            AutoUtils.autoSize(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Packed and loaded packages get a grey badge; an arrived package gets the arrive colour
        // and background. A status outside these three cases sets nothing, and the badge keeps its
        // previous state.
        switch (packageList.get(position).getStatus()) {
            case Constant.PACKAGE_PACKAGED:
                holder.tv_packageState.setText("已打包");
                holder.tv_packageState.setTextColor(Color.parseColor("#808080"));
                holder.tv_packageState.setBackgroundResource(R.drawable.bg_state_gray);
                break;
            case Constant.PACKAGE_IN_TRUCK:
                holder.tv_packageState.setText("已装车");
                holder.tv_packageState.setTextColor(Color.parseColor("#808080"));
                holder.tv_packageState.setBackgroundResource(R.drawable.bg_state_gray);
                break;
            case Constant.PACKAGE_ARRIVE_STATION:
                // With type 2 the arrival status reads as arrival at the sorting center; with any
                // other type it reads as arrival at the station. Colour and background are the
                // same either way.
                if (type == 2) {
                    holder.tv_packageState.setText("已到分拣中心");
                } else {
                    holder.tv_packageState.setText("已到站点");
                }
                holder.tv_packageState.setTextColor(context.getResources().getColor(R.color.arriveColor));
                holder.tv_packageState.setBackgroundResource(R.drawable.bg_state_arrive);
                break;
        }

        // The station name is wrapped in 【】 brackets.
        holder.tv_stationName.setText("【" + packageList.get(position).getStationName() + "】");
        holder.tv_packageCode.setText(packageList.get(position).getCode());
        // createTime in milliseconds is formatted by TimeUtils.millis2PackageTime.
        holder.tv_time.setText(TimeUtils.millis2PackageTime(packageList.get(position).getCreateTime()));
        holder.tv_stateDes.setText(packageList.get(position).getStatusDes());

        return convertView;
    }

    static class ViewHolder{
        TextView tv_packageState;
        TextView tv_stationName;
        TextView tv_packageCode;
        TextView tv_time;
        TextView tv_stateDes;
    }
}
