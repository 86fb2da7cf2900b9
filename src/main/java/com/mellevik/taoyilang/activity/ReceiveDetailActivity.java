/*
 * Shows one received parcel: a header with its status and code above a list of tracking messages
 * loaded from the server. onCreate reads the parcel object from the intent extras, keeps its id,
 * builds the views, wires the back button and then calls initData. initData fills the header,
 * attaches it to the list and starts an asynchronous POST. The OkHttp callback appends the
 * returned messages to listReceiveInfo and passes them to the adapter on the UI thread, or hands a
 * status of 10 to SynUtils.outOfSession.
 */
package com.mellevik.taoyilang.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.adapter.ReceiveInfoAdapter;
import com.mellevik.taoyilang.model.ReceiveExpressListModel;
import com.mellevik.taoyilang.model.ReceiveInfoItemModel;
import com.mellevik.taoyilang.util.Constant;
import com.mellevik.taoyilang.util.SynUtils;
import com.zhy.autolayout.AutoLayoutActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ReceiveDetailActivity extends AutoLayoutActivity{
    private ImageView iv_back;
    private View headView;
    private TextView tv_status;
    private TextView tv_number;
    private int fastMailId;
    private ReceiveExpressListModel.DataBean.ResultBean expressInfo;
    private ListView lv_receive_info;
    private ReceiveInfoAdapter receiveInfoAdapter;
    private List<ReceiveInfoItemModel.DataBean.MessageListBean> listReceiveInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_detail);

        // The caller must put the parcel under the "expressInfo" key as a ResultBean: a missing
        // extras bundle or a value of another type throws here, before any view exists.
        expressInfo = (ReceiveExpressListModel.DataBean.ResultBean) this.getIntent().getExtras().get("expressInfo");
        fastMailId = expressInfo.getId();
        // Filled only by the network callback and passed whole to the adapter, so the list starts
        // empty and shows only the header until the reply arrives.
        listReceiveInfo = new ArrayList<>();

        initView();
        setListener();
        initData();
    }

    private void initView() {
        iv_back = findViewById(R.id.iv_back);
        // The header is inflated without a parent and is not part of the content layout, so its
        // TextViews must be found on headView rather than through the activity.
        headView = LayoutInflater.from(this).inflate(R.layout.headview_receive_detail, null);
        tv_status = headView.findViewById(R.id.tv_status);
        tv_number = headView.findViewById(R.id.tv_number);
        lv_receive_info = findViewById(R.id.lv_receive_info);
    }

    private void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReceiveDetailActivity.this.finish();
            }
        });
    }

    private void initData() {
        // Each known status constant gets its own label; only delivery failure uses a colour other
        // than R.color.appColor. A status matching no case leaves tv_status as the layout defines
        // it, while the code number is still set below.
        switch (expressInfo.getStatus()){
            case Constant.EXPRESS_IN_STORAGE:
                tv_status.setText("已入库");
                tv_status.setTextColor(getResources().getColor(R.color.appColor));
                break;
            case Constant.EXPRESS_IN_DELIVERY:
                tv_status.setText("派件中");
                tv_status.setTextColor(getResources().getColor(R.color.appColor));
                break;
            case Constant.EXPRESS_DELIVERY_FAIL:
                tv_status.setText("派件失败");
                // A fixed hex colour rather than a resource, so it does not follow changes to the
                // app colours.
                tv_status.setTextColor(Color.parseColor("#f03131"));
                break;
            case Constant.EXPRESS_DELIVERY_SUCCESS:
                tv_status.setText("派件成功");
                tv_status.setTextColor(getResources().getColor(R.color.appColor));
                break;
            case Constant.EXPRESS_IN_TRUCK:
                tv_status.setText("已装车");
                tv_status.setTextColor(getResources().getColor(R.color.appColor));
                break;
            case Constant.EXPRESS_RECEIVED:
                tv_status.setText("已揽件");
                tv_status.setTextColor(getResources().getColor(R.color.appColor));
                break;
            case Constant.EXPRESS_ARRIVE_STATION:
                tv_status.setText("已到站点");
                tv_status.setTextColor(getResources().getColor(R.color.appColor));
                break;
            case Constant.EXPRESS_ARRIVE_CENTER:
                tv_status.setText("已到分拣中心");
                tv_status.setTextColor(getResources().getColor(R.color.appColor));
                break;
        }
        tv_number.setText(expressInfo.getCode());
        receiveInfoAdapter = new ReceiveInfoAdapter(this);
        // The header is added before setAdapter, which is the order ListView has long required for
        // header views.
        lv_receive_info.addHeaderView(headView);
        // This only enqueues the request; the reply comes later on an OkHttp thread, so the
        // adapter set on the next line starts empty and is filled through updateData.
        getReceiveInfo();
        lv_receive_info.setAdapter(receiveInfoAdapter);
    }

    private void getReceiveInfo() {
        // The form carries a single field, the parcel id taken from the intent extra.
        RequestBody requestBodyPost = new FormBody.Builder()
                .add("fastMailId", String.valueOf(fastMailId))
                .build();
        OkHttpClient client = new OkHttpClient();
        Request requestPost = new Request.Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(this))
                .url("https://app.courier.example/fastMail/selectReceiveMailMessage")
                .post(requestBodyPost)
                .build();

        client.newCall(requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ReceiveDetailActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-200 reply is only closed: no toast, and the list stays as it was.
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    ReceiveInfoItemModel receiveInfoItemModel = gson.fromJson(response.body().string(),
                            ReceiveInfoItemModel.class);
                    // 0 means success and 10 an expired session; any other status code is ignored
                    // without feedback.
                    if (receiveInfoItemModel.getStatusCode() == 0) {
                        List<ReceiveInfoItemModel.DataBean.MessageListBean> dataBeanList = receiveInfoItemModel.getData()
                                .getMessageList();
                        // Messages are appended to the existing list, not swapped in, so an empty
                        // reply leaves the current contents unchanged.
                        if (dataBeanList.size() != 0) {
                            listReceiveInfo.addAll(dataBeanList);
                        }
                        if (ReceiveDetailActivity.this != null) {
                            // The adapter is only touched from the UI thread, because this
                            // callback runs on an OkHttp worker thread.
                            ReceiveDetailActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    receiveInfoAdapter.updateData(listReceiveInfo);
                                }
                            });
                        }
                    } else if (receiveInfoItemModel.getStatusCode() == 10) {
                        SynUtils.outOfSession(ReceiveDetailActivity.this);
                    }
                }
                // Every path through onResponse reaches this close, including non-200 replies and
                // the status 10 branch.
                response.close();
            }
        });
    }
}
