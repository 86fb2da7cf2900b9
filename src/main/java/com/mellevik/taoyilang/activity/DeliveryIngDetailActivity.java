/*
 * Shows the detail of one parcel passed in as a serialized expressInfo extra. A header shows its
 * picture, status, getFastMailName and code, followed by a list of delivery records fetched from
 * the server for its id. The header's fail button opens DeliveryFailDetailActivity with the same
 * fastMailId. The success button posts a success record and, on success, restarts at
 * CourierMainActivity in a fresh task. Both buttons are hidden when the status is already delivery
 * failed or delivery succeeded.
 */
package com.mellevik.taoyilang.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.adapter.DeliveryInfoAdapter;
import com.mellevik.taoyilang.model.DeliveryExpressListModel;
import com.mellevik.taoyilang.model.DeliveryInfoItemModel;
import com.mellevik.taoyilang.model.DeliverySuccessModel;
import com.mellevik.taoyilang.util.Constant;
import com.mellevik.taoyilang.util.GlideRoundTransform;
import com.mellevik.taoyilang.util.SynUtils;
import com.zhy.autolayout.AutoLayoutActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 派件中（派件中明细）
 */

public class DeliveryIngDetailActivity extends AutoLayoutActivity {

    private ImageView iv_back;
    private ListView lv_delivery_info;
    private DeliveryInfoAdapter deliveryInfoAdapter;
    /**
     * Rows received from the server. This list is appended to, never cleared.
     */
    private List<DeliveryInfoItemModel.DataBean.SendFastMailListBean> listDeliveryInfoItemModel;
    /**
     * The parcel passed by the caller; its status and id drive both the header and the adapter.
     */
    private DeliveryExpressListModel.DataBean.ResultBean expressInfo;

    /**
     * Inflated without a parent and attached only as a ListView header. Its child views are
     * therefore looked up on headView, not on the activity.
     */
    private View headView;
    private ImageView iv_delivery;
    private TextView tv_status;
    private TextView tv_from;
    private TextView tv_number;
    private RelativeLayout rl_success_fail;
    private TextView tv_fail;
    private TextView tv_success;
    private int fastMailId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deliveryin_detail);
        Intent intent = getIntent();
        // The launching intent must carry expressInfo as a ResultBean; fastMailId is taken from
        // its id.
        expressInfo = (DeliveryExpressListModel.DataBean.ResultBean) intent.getExtras().get("expressInfo");
        fastMailId = expressInfo.getId();
        listDeliveryInfoItemModel = new ArrayList<>();
        // setListener depends on the header buttons found in initView, and initData fills views
        // found there.
        initView();
        setListener();
        initData();
    }

    private void initView() {
        iv_back = findViewById(R.id.iv_back);
        headView = LayoutInflater.from(this).inflate(R.layout.headview_deliverying_detail, null);
        iv_delivery = headView.findViewById(R.id.iv_delivery);
        tv_status = headView.findViewById(R.id.tv_status);
        tv_from = headView.findViewById(R.id.tv_from);
        tv_number = headView.findViewById(R.id.tv_number);
        rl_success_fail = headView.findViewById(R.id.rl_success_fail);
        tv_fail = headView.findViewById(R.id.tv_fail);
        tv_success = headView.findViewById(R.id.tv_success);
        lv_delivery_info = findViewById(R.id.lv_delivery_info);
    }

    private void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tv_fail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DeliveryIngDetailActivity.this, DeliveryFailDetailActivity.class).putExtra("fastMailId", fastMailId));
            }
        });

        tv_success.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitDeliverySuccess();
            }
        });
    }

    private void initData() {
        // The stored image path is appended to a fixed image host. my_img is shown while loading
        // and on error, and 10 is passed to GlideRoundTransform.
        Glide.with(this).load("http://images.courier.example"+expressInfo.getFastMailImageUrl())
                .placeholder(R.mipmap.my_img)
                .error(R.mipmap.my_img)
                .transform(new GlideRoundTransform(this,10))
                .into(iv_delivery);
        // A status matching none of these cases leaves the layout's default text and keeps the
        // buttons visible.
        switch (expressInfo.getStatus()) {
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
                tv_status.setTextColor(Color.parseColor("#f03131"));
                // A parcel that has already failed cannot be marked again, so both buttons are
                // hidden.
                rl_success_fail.setVisibility(View.GONE);
                break;
            case Constant.EXPRESS_DELIVERY_SUCCESS:
                tv_status.setText("派件成功");
                tv_status.setTextColor(getResources().getColor(R.color.appColor));
                // The same applies to a parcel that has already been delivered.
                rl_success_fail.setVisibility(View.GONE);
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
        tv_from.setText(expressInfo.getFastMailName());
        tv_number.setText(expressInfo.getCode());
        deliveryInfoAdapter = new DeliveryInfoAdapter(this);
        // The header is added before setAdapter, as ListView on older Android versions requires.
        lv_delivery_info.addHeaderView(headView);
        // The request is asynchronous. Its result is posted to the UI thread, so it runs after
        // setAdapter below.
        getDeliveryingInfo();
        lv_delivery_info.setAdapter(deliveryInfoAdapter);

    }

    /**
     * 得到派送中信息详情
     */
    private void getDeliveryingInfo() {
        // Both requests send fastMailId as a form field.
        RequestBody requestBodyPost = new FormBody.Builder().add("fastMailId", String.valueOf(fastMailId)).build();
        //创建 okhttp 客户端对象
        OkHttpClient client = new OkHttpClient();
        //创建一个 Request.Builder对象
        Request requestPost = new Request.Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(this))
                .url("https://app.courier.example/fastMail/selectSendMailMessage")
                .post(requestBodyPost)
                .build();
        client.newCall(requestPost).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DeliveryIngDetailActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-200 responses are not parsed; they are only closed below.
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    final DeliveryInfoItemModel deliveryInfoItemModel = gson.fromJson(response.body().string(), DeliveryInfoItemModel.class);
                    if (deliveryInfoItemModel.getStatusCode() == 0) {
                        List<DeliveryInfoItemModel.DataBean.SendFastMailListBean> dataBeanList = deliveryInfoItemModel.getData().getSendFastMailList();
                        // An empty server list leaves the existing rows as they are.
                        if (dataBeanList.size() != 0) {
                            listDeliveryInfoItemModel.addAll(dataBeanList);
                        }
                        if (DeliveryIngDetailActivity.this != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter also gets the parcel status and id along with
                                    // the rows.
                                    deliveryInfoAdapter.updateData(listDeliveryInfoItemModel, expressInfo.getStatus(), fastMailId);
                                }
                            });
                        }
                    } else if (deliveryInfoItemModel.getStatusCode() == 10) {
                        // Any statusCode other than 0 or 10 shows nothing to the user.
                        SynUtils.outOfSession(DeliveryIngDetailActivity.this);
                    }
                }
                // Closes the response on every path that returns normally.
                response.close();
            }
        });
    }

    /**
     * 提交派件成功
     */
    private void submitDeliverySuccess() {
        RequestBody requestBodyPost = new FormBody.Builder().add("fastMailId", String.valueOf(fastMailId)).build();
        //创建 okhttp 客户端对象
        OkHttpClient client = new OkHttpClient();
        //创建一个 Request.Builder对象
        Request requestPost = new Request.Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(this))
                .url("https://app.courier.example/fastMail/saveSendSuccessInfo")
                .post(requestBodyPost)
                .build();
        // The same callback thread rules apply: UI work is posted, and the session-end call is
        // not.
        client.newCall(requestPost).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DeliveryIngDetailActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-200 responses show no message and are only closed.
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    final DeliverySuccessModel deliverySuccessModel = gson.fromJson(response.body().string(), DeliverySuccessModel.class);
                    if (deliverySuccessModel.getStatusCode() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DeliveryIngDetailActivity.this, "快递派送成功,努力总会有收获!", Toast.LENGTH_SHORT).show();
                                // On success, CourierMainActivity starts in a cleared task, so
                                // this screen and the ones before it are gone.
                                startActivity(new Intent(DeliveryIngDetailActivity.this, CourierMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                finish();
                            }
                        });
                    } else if (deliverySuccessModel.getStatusCode() == 10) {
                        SynUtils.outOfSession(DeliveryIngDetailActivity.this);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DeliveryIngDetailActivity.this, deliverySuccessModel.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                // Releases the response whether or not the body was read.
                response.close();
            }
        });

    }
}
