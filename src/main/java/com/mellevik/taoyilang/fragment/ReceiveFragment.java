package com.mellevik.taoyilang.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.activity.ReceiveDetailActivity;
import com.mellevik.taoyilang.activity.ReceiveScanActivity;
import com.mellevik.taoyilang.adapter.ExpressReceiveAdapter;
import com.mellevik.taoyilang.model.ReceiveExpressListModel;
import com.mellevik.taoyilang.url.Url;
import com.mellevik.taoyilang.util.SynUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Tab 收件页：当天已揽收的快件
 */
public class ReceiveFragment extends Fragment {

    private View view;
    private ListView lv_receive;
    private TextView tv_empty;
    private TextView tv_scan;
    private ExpressReceiveAdapter expressReceiveAdapter;
    private List<ReceiveExpressListModel.DataBean.ResultBean> expressList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_receive, container, false);
        initView();
        setListener();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        initDataFromNet();
    }

    private void initView() {
        lv_receive = view.findViewById(R.id.lv_receive);
        tv_empty = view.findViewById(R.id.tv_empty);
        tv_scan = view.findViewById(R.id.tv_scan);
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
                bundle.putSerializable("expressInfo", expressList.get(position));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * 获取当天收件列表
     */
    private void initDataFromNet() {
        RequestBody requestBodyPost = new FormBody
                .Builder()
                .add("type", "2")
                .build();
        OkHttpClient client = new OkHttpClient();
        Request requestPost = new Request
                .Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(getActivity()))
                .url(Url.QUERY_EXPRESS)
                .post(requestBodyPost)
                .build();
        client.newCall(requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "网络请求失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    Gson gson = new Gson();
                    final ReceiveExpressListModel model = gson.fromJson(response.body().string(), ReceiveExpressListModel.class);
                    if (model.getStatusCode() == 0) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    expressList.clear();
                                    if (model.getData() != null && model.getData().getResult() != null) {
                                        expressList.addAll(model.getData().getResult());
                                    }
                                    expressReceiveAdapter.updateData(expressList);
                                }
                            });
                        }
                    } else if (model.getStatusCode() == 10) {
                        SynUtils.outOfSession(getActivity());
                    } else {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), model.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "服务器异常，请重试", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
    }
}
