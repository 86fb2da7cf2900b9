/*
 * Shows the reason a delivery failed. On creation it posts the "fastMailId" extra to the server
 * with the login cookie from SynUtils. On success it writes the error description into tv_express
 * and hands up to three image paths to the grid adapter. Tapping a grid cell opens
 * BigImageActivity with the path at that position, and the adapter receives this same list. The
 * request runs on an OkHttp background thread, and every view change is posted back with
 * runOnUiThread.
 */
package com.mellevik.taoyilang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.adapter.FailImageGridAdapter;
import com.mellevik.taoyilang.model.DeliveryFailInfoModel;
import com.mellevik.taoyilang.util.SynUtils;
import com.mellevik.taoyilang.view.MyGridView;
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

/**
 * 投递失败
 */
public class DeliveryFailActivity extends AutoLayoutActivity {

    private ImageView iv_back;
    private TextView tv_express;
    /**
     * Holds -1 when the extra is missing, and that value is still sent as the string "-1".
     */
    private int fastMailId;
    /**
     * Only changed on the UI thread. Its positions match the grid positions read by the click
     * listener.
     */
    private List<String> imageUrls;
    private MyGridView gridView;
    private FailImageGridAdapter failImageGridAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_fail);
        // Created before any listener or request, so neither the click handler nor the response
        // handler sees null.
        imageUrls = new ArrayList<>();
        fastMailId = getIntent().getIntExtra("fastMailId", -1);
        initView();
        setListener();
        // Called last so that the views and adapter exist before any response can touch them.
        getDeliveryFailInfo();
    }

    private void initView() {
        iv_back = findViewById(R.id.iv_back);
        tv_express = findViewById(R.id.tv_express);
        gridView = findViewById(R.id.gridView);

        failImageGridAdapter = new FailImageGridAdapter(this);
        gridView.setAdapter(failImageGridAdapter);
    }

    private void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DeliveryFailActivity.this, BigImageActivity.class);
                // The stored path is passed on unchanged, and BigImageActivity prepends its own
                // host.
                intent.putExtra("imgUrl", imageUrls.get(position));
                startActivity(intent);
            }
        });
    }

    private void getDeliveryFailInfo() {
        String url = "https://api.example/fastMail/selectErrorInfo";
        RequestBody requestBodyPost = new FormBody.Builder()
                .add("fastMailId", String.valueOf(fastMailId))
                .build();
        OkHttpClient client = new OkHttpClient();
        // The session cookie from SynUtils ties the request to the logged-in user.
        Request requestPost = new Request.Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(this))
                .url(url)
                .post(requestBodyPost)
                .build();
        // enqueue runs the call off the main thread, and both callbacks also arrive off it, which
        // is why the view updates are wrapped in runOnUiThread.
        client.newCall(requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DeliveryFailActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only HTTP 200 is parsed. Any other code only closes the response below.
                if (response.code() == 200) {
                    Gson gson = new Gson();
                    // The whole body is read as one string and mapped by Gson to
                    // DeliveryFailInfoModel.
                    final DeliveryFailInfoModel deliveryFailInfoModel = gson.fromJson(response.body().string(), DeliveryFailInfoModel.class);
                    // Status 0 fills the screen, 10 is passed to SynUtils.outOfSession, and any
                    // other status does nothing.
                    if (deliveryFailInfoModel.getStatusCode() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_express.setText(deliveryFailInfoModel.getData().getErrorDes());
                                // Each image field is added only when it is not null, in the order
                                // first, second, third. For example, if only the first and third
                                // are set, the list has two items and position 1 is the third
                                // image.
                                if (deliveryFailInfoModel.getData().getImageUrl() != null) {
                                    imageUrls.add(deliveryFailInfoModel.getData().getImageUrl());
                                }
                                if (deliveryFailInfoModel.getData().getImageUrlSecond() != null) {
                                    imageUrls.add(deliveryFailInfoModel.getData().getImageUrlSecond());
                                }
                                if (deliveryFailInfoModel.getData().getImageUrlThird() != null) {
                                    imageUrls.add(deliveryFailInfoModel.getData().getImageUrlThird());
                                }
                                // This already runs on the UI thread, so the adapter refresh is
                                // queued to run after the current task finishes.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        failImageGridAdapter.updateData(imageUrls);
                                    }
                                });
                            }
                        });
                    } else if (deliveryFailInfoModel.getStatusCode() == 10) {//会话过期
                        SynUtils.outOfSession(DeliveryFailActivity.this);
                    }
                }
                // Reached for every status on the normal path, so the response is always closed
                // once handling completes.
                response.close();

            }
        });
    }
}
