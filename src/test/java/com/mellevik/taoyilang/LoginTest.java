/*
 * Checks the login screen. Each account type reaches its own main screen, a saved login bypasses
 * the form, and both a server refusal and a short phone number leave the user on it.
 */
package com.mellevik.taoyilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.mellevik.taoyilang.activity.CourierMainActivity;
import com.mellevik.taoyilang.activity.DriverMainActivity;
import com.mellevik.taoyilang.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {
    @Test
    public void courierAndDriverReachTheirMainScreens() {
        login(COURIER, CourierMainActivity.class);
        // The courier's saved login would otherwise send the next login screen straight on, as
        // savedLoginSkipsTheForm shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("loginUser", Context.MODE_PRIVATE).edit().clear().commit();
        assertTrue(login(DRIVER, DriverMainActivity.class).findViewById(R.id.radioGroup) != null);
    }

    @Test
    public void savedLoginSkipsTheForm() {
        login(DRIVER, DriverMainActivity.class);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(DriverMainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = typeLogin(COURIER, "654321");
        // The refusal text comes from the server's answer, so the test waits for it.
        waitForToast("手机号或密码错误");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void shortPhoneIsRefusedBeforeAnyRequest() {
        LoginActivity login = typeLogin("1380000", "123456");
        // A seven-digit phone fails before any request is sent, so the toast is already there.
        assertEquals("请输入正确的手机号码", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
