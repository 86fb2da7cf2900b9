/*
 * Receive tab: builds a ListView over the inherited expressList, lets the base class fetch items
 * on every resume and refreshes the adapter when they arrive. The scan button opens
 * ReceiveScanActivity. Tapping a row passes that item as the serializable extra "expressInfo" to
 * ReceiveDetailActivity.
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
import com.mellevik.taoyilang.activity.ReceiveDetailActivity;
import com.mellevik.taoyilang.activity.ReceiveScanActivity;
import com.mellevik.taoyilang.adapter.ExpressReceiveAdapter;
import com.mellevik.taoyilang.model.ReceiveExpressListModel;

/**
 * Tab 收件页：当天已揽收的快件
 */
public class ReceiveFragment extends ExpressListFragment<ReceiveExpressListModel.DataBean.ResultBean> {

    private View view;
    private ListView lv_receive;
    private TextView tv_empty;
    private TextView tv_scan;
    private ExpressReceiveAdapter expressReceiveAdapter;

    public ReceiveFragment() {
        // "2" is sent as the type form field of the list query; ReceiveExpressListModel is the
        // Gson target whose getResultList yields the items.
        super("2", ReceiveExpressListModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_receive, container, false);
        initView();
        setListener();
        return view;
    }

    @Override
    protected void onExpressListLoaded() {
        // Runs on the UI thread after expressList has been refilled; the adapter was built around
        // that same list.
        expressReceiveAdapter.updateData(expressList);
    }

    private void initView() {
        lv_receive = view.findViewById(R.id.lv_receive);
        tv_empty = view.findViewById(R.id.tv_empty);
        tv_scan = view.findViewById(R.id.tv_scan);
        // When the list is empty, for example because the reply had no result, tv_empty is shown
        // instead of rows.
        lv_receive.setEmptyView(tv_empty);
        expressReceiveAdapter = new ExpressReceiveAdapter(getActivity(), expressList);
        lv_receive.setAdapter(expressReceiveAdapter);
    }

    private void setListener() {
        tv_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ReceiveScanActivity.class));
            }
        });
        lv_receive.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ReceiveDetailActivity.class);
                Bundle bundle = new Bundle();
                // position indexes expressList, the list the adapter was given; ResultBean is
                // Serializable, so it can travel in the Bundle.
                bundle.putSerializable("expressInfo", expressList.get(position));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
}
