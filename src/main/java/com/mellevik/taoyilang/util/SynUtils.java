/*
 * Static helpers around the "loginUser" preferences file: saveUser fills it after login,
 * getLoginUserCookie reads it for every request header, and backToLogin wipes it. outOfSession and
 * backToLogin can be called from OkHttp worker threads because they post their UI work to the
 * activity's main thread. The rest are stateless helpers: an MD5 hex digest, Base64 encoding and a
 * timestamp formatter.
 */
package com.mellevik.taoyilang.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

import com.mellevik.taoyilang.activity.LoginActivity;
import com.mellevik.taoyilang.model.User;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 公共方法：登录信息、会话过期、加密和时间格式
 */
public class SynUtils {

    /**
     * 保存的sessionId（登录时服务器返回的Set-Cookie），没有时为""
     */
    public static String getLoginUserCookie(Context context) {
        // Callers pass getActivity(), which is null once a fragment is detached; an empty cookie
        // is returned then instead of failing.
        if (context == null) {
            return "";
        }
        SharedPreferences sp = context.getSharedPreferences("loginUser", Context.MODE_PRIVATE);
        return sp.getString("cookie", "");
    }

    /**
     * 会话过期（statusCode 10）：提示，清除登录信息，跳转到登录页面并关闭当前页面。
     * 可在任意线程调用，activity为null时不做处理。
     */
    public static void outOfSession(final Activity activity) {
        if (activity == null) {
            return;
        }
        // The toast is posted before backToLogin's own Runnable, so the two run in that order on
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show();
            }
        });
        backToLogin(activity);
    }

    /**
     * 清除登录信息，跳转到登录页面并关闭当前页面。可在任意线程调用，activity为null时不做处理。
     */
    public static void backToLogin(final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = activity.getSharedPreferences("loginUser", Context.MODE_PRIVATE).edit();
                // clear with commit writes synchronously, so the login screen started next finds
                // no saved cookie or isLogin flag.
                editor.clear();
                editor.commit();
                Intent intent = new Intent(activity, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK discards the whole back stack, so pressing Back on the
                // login screen cannot return to a logged-in page.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        });
    }

    //保存用户信息
    public static void saveUser(Context context, User user) {
        SharedPreferences sp = context.getSharedPreferences("loginUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Every line reads user.getData(); a reply without data throws here, before anything is
        // committed.
        editor.putInt("userId", user.getData().getId());
        editor.putString("userName", user.getData().getName());
        editor.putString("password", user.getData().getPassword());
        editor.putString("phone", user.getData().getPhone());
        editor.putString("headImageUrl", user.getData().getHeadImageUrl());
        editor.putString("nickName", user.getData().getNickName());
        editor.putInt("sex", user.getData().getSex());
        editor.putInt("status", user.getData().getStatus());
        editor.putLong("crateTime", user.getData().getCrateTime());
        editor.putString("note", user.getData().getNote());
        editor.putInt("parentId", user.getData().getParentId());
        editor.putInt("roleId", user.getData().getRoleId());
        editor.putBoolean("isLogin", true);
        // commit blocks until the values are written, so they are readable as soon as this method
        // returns.
        editor.commit();
    }

    /**
     * 当前时间戳（毫秒）
     */
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }

    /**
     * MD5加密，32位大写
     */
    public static String textToMD5U32(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each of the 16 digest bytes becomes two upper-case hex digits, giving 32
                // characters; masking with 0xff turns a byte of -1 into FF rather than a
                // sign-extended value.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Base64编码（UTF-8，不换行）
     */
    public static String getBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * 毫秒时间戳转为 yyyy-MM-dd HH:mm，无法解析时为""
     */
    public static String timeStamp2Date(String ms) {
        try {
            // A new formatter is created on each call, using the device's default locale and time
            // zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            // Surrounding spaces are trimmed first; text that is not a number, or a null ms, ends
            // in the catch and gives an empty string.
            return format.format(new Date(Long.parseLong(ms.trim())));
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * 删除已选图片后刷新
     */
    public interface DeletePicCallBack {
        void deletePicAndRefresh(int position);
    }
}
