/*
 * Specialises the shared scan screen for receiving parcels. It gives the scanner view code type 1
 * and, when the user submits, sends every collected code in one POST as a comma-separated list.
 * The reply is handled on the UI thread: a success closes the screen, a status of 10 ends the
 * session, and an error message or a network or HTTP failure leaves the screen open with its codes
 * kept.
 */
package com.mellevik.taoyilang.activity;

import android.widget.Toast;

import com.google.gson.Gson;
import com.mellevik.scanlibrary.ZXingView;
import com.mellevik.taoyilang.model.SubmitPackageCodeRe;
import com.mellevik.taoyilang.util.SynUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ReceiveScanActivity extends ScanActivity {
    @Override
    protected void setScanType(ZXingView mQRCodeView) {
        // Runs from ScanActivity.initView during onCreate, after the delegate is set; the meaning
        // of value 1 is defined by ZXingView.
        mQRCodeView.setScanCodeType(1);
    }

    @Override
    protected void submitCode() {
        // Joins the codes with a comma between items and none at the end: ["C","B","A"] becomes
        // "C,B,A". ScanActivity stores codes newest first, so that is the order sent.
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < codes.size(); i++) {
            if (i != 0) {
                stringBuffer.append(",");
            }
            stringBuffer.append(codes.get(i));
        }
        // ScanActivity only calls submitCode when the list is not empty, so this field always
        // holds at least one code.
        RequestBody requestBodyPost = new FormBody.Builder()
                .add("fastMailCodes", stringBuffer.toString())
                .build();
        OkHttpClient client = new OkHttpClient();
        Request requestPost = new Request.Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(this))
                .url("https://app.courier.example/fastMail/receiveMail")
                .post(requestBodyPost)
                .build();

        // Both callbacks run on an OkHttp worker thread, which is why every toast and the finish
        // call are posted with runOnUiThread.
        client.newCall(requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ReceiveScanActivity.this, "服务器异常，请重试", Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    // string() reads and consumes the whole body, so it can be read only once.
                    Gson gson = new Gson();
                    final SubmitPackageCodeRe submitPackageCodeRe = gson.fromJson(response.body().string(),
                            SubmitPackageCodeRe.class);
                    // Status 0 closes the screen after a success toast, and status 10 ends the
                    // session. On any other status the server's message is shown and the screen
                    // stays open with its codes kept, so the user can submit again.
                    if (submitPackageCodeRe.getStatusCode() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ReceiveScanActivity.this, "提交成功", Toast.LENGTH_SHORT)
                                        .show();
                                finish();
                            }
                        });
                    } else if (submitPackageCodeRe.getStatusCode() == 10) {
                        SynUtils.outOfSession(ReceiveScanActivity.this);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // submitPackageCodeRe is final so this Runnable can capture it and
                                // read the server's message after onResponse returns.
                                Toast.makeText(ReceiveScanActivity.this, submitPackageCodeRe.getMessage(), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    }
                } else {
                    // A non-200 reply shows the same retry text as a network failure, so the user
                    // cannot tell the two apart.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ReceiveScanActivity.this, "服务器异常，请重试", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            }
        });
    }
}
