/*
 * Launcher login screen. If the "loginUser" preferences already hold isLogin, it goes straight to
 * the main screen for the stored roleId. Otherwise it checks the phone and password, posts them as
 * a form to Url.PWD_LOGIN and routes by the role the server returns. The OkHttp callback runs off
 * the UI thread, so every toast and navigation is wrapped in runOnUiThread, while the preference
 * writes run directly on the callback thread.
 */
package com.mellevik.taoyilang.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.model.User;
import com.mellevik.taoyilang.url.Url;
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

/**
 * 登录页（启动页）：已登录时直接进入对应角色的主界面
 */
public class LoginActivity extends AutoLayoutActivity {

    private EditText et_phone;
    private EditText et_password;
    private TextView tv_login;
    private TextView tv_forget;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same preferences file holds isLogin, roleId and the saved cookie.
        sp = getSharedPreferences("loginUser", MODE_PRIVATE);
        if (sp.getBoolean("isLogin", false)) {
            //已登录，直接进入主界面
            openMain(sp.getInt("roleId", 0));
            // Returning before setContentView leaves the views unset, and setListener is never
            // reached on this path.
            return;
        }
        setContentView(R.layout.activity_login);
        initView();
        setListener();
    }

    private void initView() {
        et_phone = findViewById(R.id.et_phone);
        et_password = findViewById(R.id.et_password);
        tv_login = findViewById(R.id.tv_login);
        tv_forget = findViewById(R.id.tv_forget);
    }

    private void setListener() {
        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = et_phone.getText().toString().trim();
                String password = et_password.getText().toString();
                // Only length is checked: the phone must be at least 11 characters after trimming,
                // and the password at least 6 without trimming.
                if (phone == null || phone.isEmpty() || phone.length() < 11) {
                    Toast.makeText(LoginActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                } else if (password == null || password.isEmpty() || password.length() < 6) {
                    Toast.makeText(LoginActivity.this, "密码不能少于6个字符", Toast.LENGTH_SHORT).show();
                } else {
                    // The password is sent as SynUtils.getBase64 applied to SynUtils.textToMD5U32
                    // of the typed text, in that order.
                    String md5Password = SynUtils.textToMD5U32(password);
                    String base64Password = SynUtils.getBase64(md5Password);
                    login(phone, base64Password);
                }
            }
        });
        tv_forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, PwdSetActivity.class).putExtra("from", "login"));
            }
        });
    }

    //登录
    private void login(String phone, String password) {
        RequestBody requestBody = new FormBody
                .Builder()
                .add("phone", phone)
                .add("password", password)
                .build();
        // A new client is built for each request.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder().url(Url.PWD_LOGIN).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any status other than 200 shows the server-error toast; the body is parsed only
                // for 200.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    Gson gson = new Gson();
                    final User user = gson.fromJson(response.body().string(), User.class);
                    // statusCode 0 means success; any other code shows the server's message.
                    if (user.getStatusCode() == 0) {
                        //成功，保存sessionId和用户信息，并跳转到主页面
                        String cookie = response.headers().get("Set-Cookie");
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("cookie", cookie);
                        // commit writes synchronously, which is acceptable here because this runs
                        // on the OkHttp callback thread.
                        editor.commit();
                        SynUtils.saveUser(LoginActivity.this, user);
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openMain(user.getData().getRoleId());
                            }
                        });
                    } else {
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LoginActivity.this, user.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    //按角色进入主界面：1快递员，其它为司机
    private void openMain(int roleId) {
        // Only roleId 1 opens the courier screen; every other value, including the default 0,
        // opens the driver screen.
        if (roleId == 1) {
            startActivity(new Intent(LoginActivity.this, CourierMainActivity.class));
        } else {
            startActivity(new Intent(LoginActivity.this, DriverMainActivity.class));
        }
        // finish removes the login screen, so Back from the main screen does not return here.
        finish();
    }
}
