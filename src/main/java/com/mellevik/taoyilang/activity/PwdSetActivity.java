/*
 * Provides the password-reset screen. When the "from" extra is "login", the title and button text
 * change. The flow needs two requests in order. The get-code button validates the phone, posts it
 * to sendCode and, on success, stores the Set-Cookie header in the "loginUser" preferences. The
 * submit button then validates the phone, code and new password and posts them with that stored
 * cookie to getBackPassword. A successful reset saves the returned User through SynUtils.saveUser
 * and opens the courier or driver main screen by roleId. Every request runs on an OkHttp thread,
 * and each toast is posted back with runOnUiThread.
 */
package com.mellevik.taoyilang.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.model.User;
import com.mellevik.taoyilang.model.VeriCodeModel;
import com.mellevik.taoyilang.util.SynUtils;
import com.zhy.autolayout.AutoLayoutActivity;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PwdSetActivity extends AutoLayoutActivity {

    private ImageView iv_back;
    private TextView titleText;
    private EditText et_phonenumber;
    private EditText et_vericode;
    private EditText et_newpwd;
    private TextView tv_get_code;
    private TextView tv_login_or_set;
    /**
     * Holds the "loginUser" preferences; the "cookie" entry written by getVeriCode is the session
     * that setPwd later sends.
     */
    private SharedPreferences sp;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_set);
        sp = getSharedPreferences("loginUser", MODE_PRIVATE);//获取轻量级数据存储文件
        initView();
        setListener();
    }

    /**
     * Called from onCreate before setListener, which needs every view found here.
     */
    protected void initView() {
        iv_back = findViewById(R.id.iv_back);
        titleText = findViewById(R.id.titleText);
        et_phonenumber = findViewById(R.id.et_phonenumber);
        et_vericode = findViewById(R.id.et_vericode);
        et_newpwd = findViewById(R.id.et_newpwd);
        tv_get_code = findViewById(R.id.tv_get_code);
        tv_login_or_set = findViewById(R.id.tv_login_or_set);
        // TextUtils.equals accepts a missing extra, so a null "from" keeps the layout's default
        // title and button text.
        if (TextUtils.equals("login", getIntent().getStringExtra("from"))) {
            titleText.setText("忘记密码");
            tv_login_or_set.setText("登录");
        }
    }

    protected void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        tv_get_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = et_phonenumber.getText().toString();
                // Only the length is checked: an 11-character input passes and a 10-character one
                // is rejected, whatever the characters are.
                if (phone == null || phone.isEmpty() || phone.length() < 11) {
                    Toast.makeText(PwdSetActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                } else {
                    getVeriCode(phone);//获取验证码
                    // The button is locked as soon as the request is enqueued, not when it
                    // succeeds, so a failed send still starts the 60-second countdown.
                    lockButton();//锁定按钮
                }
            }
        });
        tv_login_or_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone and code are trimmed but the password is not, so leading or trailing
                // spaces count toward its six characters and are encoded with it.
                String phone = et_phonenumber.getText().toString().trim();
                String code = et_vericode.getText().toString().trim();
                String password = et_newpwd.getText().toString();
                if (phone == null || phone.isEmpty() || phone.length() < 11) {
                    Toast.makeText(PwdSetActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                } else if (code == null || code.isEmpty() || code.length() < 6) {
                    Toast.makeText(PwdSetActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                } else if (password == null || password.isEmpty() || password.length() < 6) {
                    Toast.makeText(PwdSetActivity.this, "密码不能少于6个字符", Toast.LENGTH_SHORT).show();
                } else {
                    // The typed password is never sent: it goes through SynUtils.textToMD5U32 and
                    // then SynUtils.getBase64, and only that result reaches setPwd.
                    String md5Password = SynUtils.textToMD5U32(password);
                    String base64Password=SynUtils.getBase64(md5Password);
                    setPwd(phone, code, base64Password);
                }
            }
        });
    }

    private void getVeriCode(String phone) {
        RequestBody requestBody = new FormBody
                .Builder()
                .add("phone", phone)
                .build();
        OkHttpClient okHttpClient = new OkHttpClient();
        // This request carries no Cookie header; its reply is what supplies the cookie that setPwd
        // sends.
        Request request = new Request.Builder().url("https://service.delivery.example/user/sendCode").post(requestBody).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PwdSetActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PwdSetActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    Gson gson = new Gson();
                    final VeriCodeModel veriCodeModel = gson.fromJson(response.body().string(), VeriCodeModel.class);
                    if (veriCodeModel.getStatusCode() == 0) {
                        //成功，返回sessionId
                        String cookie = response.headers().get("Set-Cookie");
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("cookie", cookie);
                        editor.commit();
                        PwdSetActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On success the data field holds the text shown to the user.
                                Toast.makeText(PwdSetActivity.this, veriCodeModel.getData(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (veriCodeModel.getStatusCode() == 10) {
                        //sessionId过期
                        SynUtils.outOfSession(PwdSetActivity.this);
                    }else {
                        PwdSetActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PwdSetActivity.this, veriCodeModel.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }else{
                    // On HTTP 200 the body is consumed by string(), which closes it; this branch
                    // reads nothing, so it closes the response itself.
                    response.close();
                    PwdSetActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PwdSetActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    //由于验证码成功后，60秒不可再次获取
    private void lockButton() {
        // Posted to the UI thread so the views are touched there; setClickable(false) is what
        // blocks repeat requests during the countdown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_get_code.setBackgroundResource(R.drawable.btn_getveircode_cir_grey);
                tv_get_code.setClickable(false);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass sleeps one second before updating, so the label reads 60 after the
                // first second and 1 after the sixtieth, and then the reset below runs. An
                // interrupted sleep skips only that step's label update, and the loop goes on.
                for (int i = 60; i > 0; i--) {
                    try {
                        Thread.sleep(1000);
                        final int finalI = i;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_get_code.setText(finalI + "s后再次获取");
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();

                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Restores the original background, label and clickability about 60
                        // seconds after lockButton was called, whatever the sendCode request
                        // returned.
                        tv_get_code.setBackgroundResource(R.drawable.btn_getveircode_cir);
                        tv_get_code.setText("获取验证码");
                        tv_get_code.setClickable(true);
                    }
                });
            }
        }).start();
    }

    //设置密码
    private void setPwd(String phone, String code, String pwd) {
        // The encoded password goes in newPassword and the typed code in inputCode, along with the
        // phone.
        RequestBody requestBody = new FormBody
                .Builder()
                .add("phone", phone)
                .add("newPassword", pwd)
                .add("inputCode", code)
                .build();
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request=new Request
                .Builder()
                .header("Cookie",sp.getString("cookie",""))//在请求头中加上sessionId
                .url("https://service.delivery.example/user/getBackPassword")
                .post(requestBody)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PwdSetActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PwdSetActivity.this, "设置密码失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    Gson gson=new Gson();
                    // Parsed as User so that a successful reply can be passed straight to
                    // SynUtils.saveUser.
                    final User  setPwdResult=gson.fromJson(response.body().string(), User.class);
                    if(setPwdResult.getStatusCode()==0){
                        //成功，保存用户信息，并跳转到主页面
                        PwdSetActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PwdSetActivity.this, "设置密码成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // The user is saved before the main screen starts. A roleId of 1 opens
                        // CourierMainActivity, and every other roleId opens DriverMainActivity;
                        // both paths finish this screen.
                        SynUtils.saveUser(PwdSetActivity.this, setPwdResult);
                        if(setPwdResult.getData().getRoleId()==1) {
                            startActivity(new Intent(PwdSetActivity.this, CourierMainActivity.class));
                            finish();
                        }else{
                            startActivity(new Intent(PwdSetActivity.this, DriverMainActivity.class));
                            finish();
                        }

                    }else if(setPwdResult.getStatusCode()==1){
                        //验证码错误
                        PwdSetActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PwdSetActivity.this, "更新密码的验证码错误", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else if(setPwdResult.getStatusCode()==2){
                        //验证码过期
                        PwdSetActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PwdSetActivity.this, "更新密码验证码过期", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else if(setPwdResult.getStatusCode()==10) {
                        //sessionId过期
                        SynUtils.outOfSession(PwdSetActivity.this);
                    }else {
                        PwdSetActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PwdSetActivity.this, setPwdResult.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }else if(response.code()==403){
                    //无权限
                    PwdSetActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PwdSetActivity.this, "更新密码没有权限", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // Reached on every path that returns normally, including the 403 and the other
                // non-200 codes.
                response.close();
            }
        });
    }
}
