/*
 * Shows the detail screen for one package. The package summary passed in the launching intent
 * fills a header view with the status text and colour, the station name and the code. A POST to
 * the package-detail endpoint then fetches the item list shown under that header. onCreate reads
 * the extras, builds the views, wires the back button and only then calls initData, which needs
 * packageInfo to be set already. The request runs on an OkHttp thread, which appends results to
 * listPackageInfo and hands them to PackageInfoAdapter on the UI thread.
 */
package com.mellevik.taoyilang.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.adapter.PackageInfoAdapter;
import com.mellevik.taoyilang.model.PackageInfoItemModel;
import com.mellevik.taoyilang.model.PackageInfoListModel;
import com.mellevik.taoyilang.util.Constant;
import com.mellevik.taoyilang.util.SynUtils;
import com.zhy.autolayout.AutoLayoutActivity;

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

public class PackageDetailActivity extends AutoLayoutActivity {

    private ImageView iv_back;
    private TextView tv_number;
    private TextView tv_status;
    private TextView tv_station;
    private ListView lv_package_info;
    private View headView;
    private PackageInfoAdapter packageInfoAdapter;
    /**
     * Received under the "packageInfo" extra; its id is sent as packageId, and its status, station
     * name and code fill the header.
     */
    private PackageInfoListModel.DataBean.ResultBean packageInfo;
    /**
     * Read from the "type" extra and sent unchanged as the type form field; it stays 0 when the
     * intent carries no extras.
     */
    private int type;
    /**
     * Accumulates every result list returned; it is filled on the OkHttp thread and then passed
     * whole to the adapter on the UI thread.
     */
    private List<PackageInfoItemModel.DataBean.ResultBean> listPackageInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_detail);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The cast requires the extra to have been stored as this ResultBean type; without
            // extras packageInfo stays null, and initData reads it unconditionally.
            packageInfo = (PackageInfoListModel.DataBean.ResultBean) bundle.get("packageInfo");
            type = bundle.getInt("type");
        }
        listPackageInfo = new ArrayList<>();
        initView();
        setListener();
        initData();
    }

    private void initView() {
        iv_back = findViewById(R.id.iv_back);
        // Inflated without a parent so it can be attached as a ListView header; the three
        // TextViews below are looked up on headView, not on the activity layout.
        headView = LayoutInflater.from(this).inflate(R.layout.headview_package_detail, null);
        tv_status = headView.findViewById(R.id.tv_status);
        tv_station = headView.findViewById(R.id.tv_station);
        tv_number = headView.findViewById(R.id.tv_number);
        lv_package_info = findViewById(R.id.lv_package_info);
    }

    private void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        //设置订单状态的样式
        switch (packageInfo.getStatus()) {
            case Constant.PACKAGE_PACKAGED:
                tv_status.setText("已打包");
                tv_status.setTextColor(getResources().getColor(R.color.appColor));
                break;
            case Constant.PACKAGE_IN_TRUCK:
                tv_status.setText("已装车");
                tv_status.setTextColor(getResources().getColor(R.color.appColor));
                break;
            case Constant.PACKAGE_ARRIVE_STATION:
                tv_status.setText("已到站点");
                tv_status.setTextColor(getResources().getColor(R.color.arriveColor));
                break;
            default:
                break;
        }
        tv_station.setText(packageInfo.getStationName());
        tv_number.setText(packageInfo.getCode());
        //显示订单的详细信息
        packageInfoAdapter = new PackageInfoAdapter(this);
        // The header is added before setAdapter, the order older ListView versions require. The
        // request below is only enqueued, so the adapter is set before any result can reach it.
        lv_package_info.addHeaderView(headView);
        getPackageInfo();
        lv_package_info.setAdapter(packageInfoAdapter);
    }

    //请求订单详细
    private void getPackageInfo() {
        RequestBody formBody = new FormBody
                .Builder()
                .add("packageId", String.valueOf(packageInfo.getId()))
                .add("type", String.valueOf(type))
                .build();
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request
                .Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(this))//需要在请求头添加sessionId
                .url("https://service.delivery.example/package/selectPackageDetail")
                .post(formBody)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PackageDetailActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is parsed only on HTTP 200; other replies, and statusCodes other than 0
                // and 10, show nothing to the user.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    Gson gson = new Gson();
                    PackageInfoItemModel packageInfoItemModel = gson.fromJson(response.body().string(), PackageInfoItemModel.class);
                    if (packageInfoItemModel.getStatusCode() == 0) {
                        List<PackageInfoItemModel.DataBean.ResultBean> dataBeanList = packageInfoItemModel.getData().getResult();
                        // An empty result list leaves listPackageInfo unchanged, but the adapter
                        // is still refreshed below.
                        if (dataBeanList.size() != 0) {
                            listPackageInfo.addAll(dataBeanList);
                        }
                        if (PackageDetailActivity.this != null) {
                            PackageDetailActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    packageInfoAdapter.updateData(listPackageInfo);
                                }
                            });
                        }
                    } else if (packageInfoItemModel.getStatusCode() == 10) {
                        // statusCode 10 marks an expired session in this app's replies; the
                        // handling is left to SynUtils.outOfSession.
                        SynUtils.outOfSession(PackageDetailActivity.this);
                    }

                }
                // Closed on every path that returns normally, including non-200 replies.
                response.close();
            }
        });
    }
}
