/*
 * Base class of the screen tests: it starts one BackendStub for the whole run and resets it before
 * each test. It also supplies helpers that fill and submit the login screen, follow one activity
 * into the next and read a text view. Every wait goes through waitFor, which keeps idling the main
 * looper so that callbacks posted by network threads get to run.
 */
package com.mellevik.taoyilang;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mellevik.taoyilang.activity.LoginActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.BackendStub;

/** Base of the app's tests: the backend stand-in runs in-process, re-seeded before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Phone numbers of the two seeded accounts; login signs both in with the password 123456.
     */
    public static final String COURIER = "13800000001";
    public static final String DRIVER = "13800000002";
    /**
     * Static so the backend survives across test instances; it is started at most once.
     */
    protected static BackendStub backend;

    @Before
    public void startBackend() {
        if (backend == null) {
            backend = BackendStub.start();
        }
        backend.reset();
    }

    /** Idles the main looper until the condition holds: OkHttp answers on its own threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives each condition up to ten seconds, re-checking about every 20 ms after idling the
        // looper.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the activity to start another one, and starts that one. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // One-element array so the lambda can store the intent it found. The wait ends on the
        // first started activity, and any class other than type fails the test.
        final Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!type.getName().equals(intent[0].getComponent().getClassName())) {
            fail("started " + intent[0].getComponent().getClassName());
        }
        // Builds the next activity from the intent that was actually started, so its extras reach
        // it.
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    protected static LoginActivity typeLogin(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.et_phone)).setText(phone);
        ((TextView) login.findViewById(R.id.et_password)).setText(password);
        // Validation failures show their toast during this click, so callers can read it without
        // waiting.
        login.findViewById(R.id.tv_login).performClick();
        return login;
    }

    /** Logs in from the login screen, as a user does, and returns the main screen. */
    protected static <T extends Activity> T login(String phone, Class<T> main) {
        return next(typeLogin(phone, "123456"), main);
    }

    protected static String text(View root, int id) {
        View view = root.findViewById(id);
        // Fails with a plain assertion when the id is missing under root, instead of a
        // NullPointerException from the cast.
        assertNotNull(view);
        return ((TextView) view).getText().toString();
    }
}
