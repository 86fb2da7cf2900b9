/*
 * Provides the package scan screen on top of ScanActivity. It sets the scanner to code type 2 and
 * collects scanned values in the inherited codes list. submitCode posts all of them in one request
 * to the send-and-receive endpoint. A statusCode of 0 returns RESULT_OK to the caller with the
 * server's message and closes the screen, and 10 hands off to SynUtils.outOfSession. Any other
 * code, or an HTTP or network failure, shows a toast and keeps the screen open so the user can
 * submit again.
 */
package com.mellevik.taoyilang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mellevik.scanlibrary.ZXingView;
import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.model.SubmitPackageCodeRe;
import com.mellevik.taoyilang.util.SynUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PackageScanActivity extends ScanActivity {
    @Override
    protected void setScanType(ZXingView mQRCodeView) {
        mQRCodeView.setScanCodeType(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_package);
        // codes is created before initView and setListener run, so the list already exists once
        // the views are wired; each onCreate starts with an empty list.
        codes = new ArrayList<>();
        initView();
        setListener();

    }

    @Override
    protected void submitCode() {
        //上传扫码信息
        StringBuffer stringBuffer = new StringBuffer();
        // Joins the codes with commas and no spaces, e.g. [A1, B2, C3] becomes "A1,B2,C3"; an
        // empty list sends an empty codes field.
        for (int i = 0; i < codes.size(); i++) {
            if (i != 0) {
                stringBuffer.append(",");
            }
            stringBuffer.append(codes.get(i));
        }
        RequestBody formBody = new FormBody
                .Builder()
                .add("codes", stringBuffer.toString())
                .build();
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request
                .Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(this))//需要在请求头添加sessionId
                .url("https://service.delivery.example/package/sendAndReceivePackage")
                .post(formBody)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PackageScanActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PackageScanActivity.this, "服务器异常，请重试", Toast.LENGTH_SHORT).show();                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    Gson gson = new Gson();
                    // Declared final so the UI-thread runnables below can read the parsed message.
                    final SubmitPackageCodeRe submitPackageCodeRe = gson.fromJson(response.body().string(), SubmitPackageCodeRe.class);
                    if (submitPackageCodeRe.getStatusCode() == 0) {
                        PackageScanActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PackageScanActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                                // The caller gets the server's message under the "message" extra
                                // together with RESULT_OK before this screen finishes.
                                Intent intent=new Intent();
                                intent.putExtra("message",submitPackageCodeRe.getMessage());
                                setResult(RESULT_OK,intent);
                                finish();
                            }
                        });
                    }else if(submitPackageCodeRe.getStatusCode()==10){
                        SynUtils.outOfSession(PackageScanActivity.this);
                    }else{
                        PackageScanActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PackageScanActivity.this, submitPackageCodeRe.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }else{
                    // On HTTP 200 the body is consumed by string(), which closes it; this branch
                    // reads nothing, so the response is closed explicitly before the toast.
                    response.close();
                    PackageScanActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PackageScanActivity.this, "服务器异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
