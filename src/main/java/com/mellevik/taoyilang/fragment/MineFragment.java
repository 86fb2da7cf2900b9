/*
 * Profile tab: shows the name and phone saved in the "loginUser" preferences at login, a link to
 * the password screen and a logout button. Logout posts an empty form to Url.LOG_OUT with the
 * saved cookie. Whether the call fails or answers, it then hands over to SynUtils.backToLogin,
 * which clears those preferences and restarts at the login screen.
 */
package com.mellevik.taoyilang.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.activity.PwdSetActivity;
import com.mellevik.taoyilang.url.Url;
import com.mellevik.taoyilang.util.SynUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tab 我的页
 */
public class MineFragment extends Fragment {

    private View view;
    private TextView tv_name;
    private TextView tv_phone;
    private TextView tv_set_pwd;
    private TextView tv_logout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_mine, container, false);
        initView();
        setListener();
        return view;
    }

    private void initView() {
        tv_name = view.findViewById(R.id.tv_name);
        tv_phone = view.findViewById(R.id.tv_phone);
        tv_set_pwd = view.findViewById(R.id.tv_set_pwd);
        tv_logout = view.findViewById(R.id.tv_logout);
        // Reads the same preferences file that SynUtils.saveUser writes; a missing key shows as
        // empty text rather than null.
        SharedPreferences sp = getActivity().getSharedPreferences("loginUser", Context.MODE_PRIVATE);
        tv_name.setText(sp.getString("userName", ""));
        tv_phone.setText(sp.getString("phone", ""));
    }

    private void setListener() {
        tv_set_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), PwdSetActivity.class));
            }
        });
        tv_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });
    }

    /**
     * 退出登录：无论服务器如何应答，都清除本地登录信息并回到登录页
     */
    private void logout() {
        OkHttpClient client = new OkHttpClient();
        Request requestPost = new Request
                .Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(getActivity()))
                .url(Url.LOG_OUT)
                .post(new FormBody.Builder().build())
                .build();
        // Both callbacks run off the main thread; backToLogin posts its work to the UI thread and
        // does nothing if the fragment has already lost its activity.
        client.newCall(requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SynUtils.backToLogin(getActivity());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is never read, so the response is closed here to release the connection
                // before leaving the screen.
                response.close();
                SynUtils.backToLogin(getActivity());
            }
        });
    }
}
