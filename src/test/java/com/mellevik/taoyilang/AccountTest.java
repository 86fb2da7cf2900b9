/*
 * Drives the password reset, password change, logout and session-expiry flows through real
 * activities against the in-process backend. forgot opens the reset screen from the login screen.
 * click fills the phone, code and password fields, presses a button and returns the toast that
 * press raised. prefs reads the stored login. Steps that talk to the backend wait for a toast or a
 * started activity, because its answers arrive on other threads. Local validation toasts are read
 * at once.
 */
package com.mellevik.taoyilang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mellevik.taoyilang.activity.*;
import com.mellevik.taoyilang.url.Url;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AccountTest extends AppTest {
    private static PwdSetActivity forgot() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forget).performClick();
        PwdSetActivity pwd = next(login, PwdSetActivity.class);
        assertEquals("忘记密码", text(pwd.getWindow().getDecorView(), R.id.titleText));
        return pwd;
    }

    /**
     * Resets the toast record first, so the return value is a toast raised by this click only, or
     * null if there was none. All three fields are always overwritten, empty strings included.
     */
    private static String click(Activity a, int id, String phone, String code, String password) {
        ((TextView) a.findViewById(R.id.et_phonenumber)).setText(phone);
        ((TextView) a.findViewById(R.id.et_vericode)).setText(code);
        ((TextView) a.findViewById(R.id.et_newpwd)).setText(password);
        ShadowToast.reset();
        a.findViewById(id).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static SharedPreferences prefs(Activity a) {
        return a.getSharedPreferences("loginUser", Activity.MODE_PRIVATE);
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() {
        PwdSetActivity pwd = forgot();
        // Asking for a code makes the button unclickable and repaints its background; both are
        // checked before the answer arrives.
        click(pwd, R.id.tv_get_code, DRIVER, "", "");
        View button = pwd.findViewById(R.id.tv_get_code);
        assertFalse(button.isClickable());
        assertEquals(0xFFBDBDBD, ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
        waitForToast("验证码已发送至" + DRIVER);
        // The code is the one the backend recorded for DRIVER, so the reset succeeds and leads
        // straight to the driver's main screen.
        click(pwd, R.id.tv_login_or_set, DRIVER, backend.smsCode(DRIVER), "654321");
        next(pwd, DriverMainActivity.class);
        waitFor(pwd::isFinishing);
        // The saved login must be cleared before logging in again, because a stored login makes
        // the login screen skip the form. Logging in with 654321 then proves the new password
        // took.
        prefs(pwd).edit().clear().commit();
        next(typeLogin(DRIVER, "654321"), DriverMainActivity.class);
    }

    @Test
    public void localChecksRefuseBeforeAnyRequest() {
        PwdSetActivity pwd = forgot();
        // A ten-digit phone number fails the format check. The button staying clickable shows that
        // no code request began.
        assertEquals("请输入正确的手机号码", click(pwd, R.id.tv_get_code, "1380000000", "", ""));
        assertTrue(pwd.findViewById(R.id.tv_get_code).isClickable());
        assertEquals("请输入正确的手机号码", click(pwd, R.id.tv_login_or_set, "1380000000", "123456", "654321"));
        // A five-digit code, and then a five-character password, are refused locally. None of
        // these clicks starts an activity.
        assertEquals("验证码错误", click(pwd, R.id.tv_login_or_set, COURIER, "12345", "654321"));
        assertEquals("密码不能少于6个字符", click(pwd, R.id.tv_login_or_set, COURIER, "123456", "12345"));
        assertNull(shadowOf(pwd).getNextStartedActivity());
    }

    @Test
    public void wrongOrExpiredCodeIsRefused() {
        PwdSetActivity pwd = forgot();
        click(pwd, R.id.tv_get_code, COURIER, "", "");
        waitForToast("验证码已发送至" + COURIER);
        String code = backend.smsCode(COURIER);
        // Flips the code's last digit to get a wrong code of the same length, e.g. 482910 becomes
        // 482911 and 482913 becomes 482910.
        String wrong = code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0');
        click(pwd, R.id.tv_login_or_set, COURIER, wrong, "654321");
        waitForToast("更新密码的验证码错误");
        // Sets codeExpires to 0 on every backend session, so the genuine code sent a moment ago is
        // judged expired.
        for (Object s : ((Map<?, ?>) ReflectionHelpers.getField(backend, "sessions")).values()) {
            ReflectionHelpers.setField(s, "codeExpires", 0L);
        }
        click(pwd, R.id.tv_login_or_set, COURIER, code, "654321");
        waitForToast("更新密码验证码过期");
        assertNull(shadowOf(pwd).getNextStartedActivity());
        assertFalse(pwd.isFinishing());
    }

    @Test
    public void mineShowsTheUserSetsPasswordAndLogsOut() throws Exception {
        CourierMainActivity main = login(COURIER, CourierMainActivity.class);
        ((RadioButton) main.findViewById(R.id.rb_moduleThree)).performClick();
        // Idling the main looper lets the fragment transaction for the third tab run before its
        // view is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View mine = main.getSupportFragmentManager().findFragmentByTag("tag2").getView();
        assertEquals("张三", text(mine, R.id.tv_name));
        assertEquals(COURIER, text(mine, R.id.tv_phone));
        mine.findViewById(R.id.tv_set_pwd).performClick();
        assertEquals("修改密码", text(next(main, PwdSetActivity.class).getWindow().getDecorView(), R.id.titleText));
        // The cookie is read before logout, because logout empties the stored prefs, as the next
        // assertions check.
        String cookie = prefs(main).getString("cookie", "");
        mine.findViewById(R.id.tv_logout).performClick();
        waitFor(main::isFinishing);
        assertTrue(prefs(main).getAll().isEmpty());
        next(main, LoginActivity.class);
        // Replays the old cookie with a fresh OkHttpClient outside the app, to check what the
        // server now answers for that session.
        Request old = new Request.Builder().url(Url.QUERY_EXPRESS).header("Cookie", cookie)
                .post(new FormBody.Builder().add("type", "1").build()).build();
        assertTrue(new OkHttpClient().newCall(old).execute().body().string().contains("\"statusCode\":10"));
    }

    @Test
    public void expiredSessionLeadsBackToLogin() {
        login(COURIER, CourierMainActivity.class);
        // Resetting the backend after login leaves the saved login in place. A newly built main
        // screen then shows the expiry toast, clears isLogin and sends the user back to the login
        // screen.
        backend.reset();
        CourierMainActivity main = Robolectric.buildActivity(CourierMainActivity.class).setup().get();
        waitFor(main::isFinishing);
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs(main).getBoolean("isLogin", false));
        next(main, LoginActivity.class);
    }
}
