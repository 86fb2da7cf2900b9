/*
 * Binds the expressList inherited from ExpressListFragment to a ListView and opens the detail
 * screen for a tapped item. The list and its load hook come from the superclass; this class only
 * creates the views, hands the list to the adapter and handles clicks.
 */
package com.mellevik.taoyilang.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.activity.DeliveryIngDetailActivity;
import com.mellevik.taoyilang.adapter.ExpressDeliveryAdapter;
import com.mellevik.taoyilang.model.DeliveryExpressListModel;

/**
 * Tab 派件页：当天要派送的快件
 */
public class DeliveryManageFragment extends ExpressListFragment<DeliveryExpressListModel.DataBean.ResultBean> {

    private View view;
    private ListView lv_delivery;
    private TextView tv_empty;
    private ExpressDeliveryAdapter expressDeliveryAdapter;

    public DeliveryManageFragment() {
        // Passes "1" and the model class to ExpressListFragment, which defines how they are used.
        super("1", DeliveryExpressListModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_delivery_manage, container, false);
        initView();
        setListener();
        return view;
    }

    @Override
    protected void onExpressListLoaded() {
        // Hands the current expressList to the adapter so that the rows reflect it.
        expressDeliveryAdapter.updateData(expressList);
    }

    private void initView() {
        lv_delivery = view.findViewById(R.id.lv_delivery);
        tv_empty = view.findViewById(R.id.tv_empty);
        // tv_empty is shown automatically while the adapter has no rows.
        lv_delivery.setEmptyView(tv_empty);
        expressDeliveryAdapter = new ExpressDeliveryAdapter(getActivity(), expressList);
        lv_delivery.setAdapter(expressDeliveryAdapter);
    }

    private void setListener() {
        lv_delivery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), DeliveryIngDetailActivity.class);
                Bundle bundle = new Bundle();
                // position indexes expressList directly because the list has no header rows. The
                // item is passed as a Serializable under "expressInfo".
                bundle.putSerializable("expressInfo", expressList.get(position));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
}
