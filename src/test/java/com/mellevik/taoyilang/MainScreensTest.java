/*
 * Checks the main screens' bottom tabs and the double-press back exit. assertTab verifies that
 * only the chosen tab's fragment, tagged tag0 to tag2, is shown, and that only its button takes
 * the app colour. tab clicks a button and idles the main looper so the fragment switch has run.
 * The driver screen passes through the same helpers, so DriverMainActivity is a
 * CourierMainActivity.
 */
package com.mellevik.taoyilang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mellevik.taoyilang.activity.CourierMainActivity;
import com.mellevik.taoyilang.activity.DriverMainActivity;
import com.mellevik.taoyilang.fragment.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainScreensTest extends AppTest {
    private static final int[] TABS = {R.id.rb_moduleOne, R.id.rb_moduleTwo, R.id.rb_moduleThree};

    private static void assertTab(CourierMainActivity main, int shown) {
        FragmentManager fm = main.getSupportFragmentManager();
        for (int i = 0; i < 3; i++) {
            assertEquals(i != shown, fm.findFragmentByTag("tag" + i).isHidden());
            // The shown tab uses appColor and the others use tabUnSelected.
            int colour = main.getResources().getColor(i == shown ? R.color.appColor : R.color.tabUnSelected);
            assertEquals(colour, ((TextView) main.findViewById(TABS[i])).getCurrentTextColor());
        }
    }

    private static void tab(CourierMainActivity main, int i) {
        ((RadioButton) main.findViewById(TABS[i])).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void courierTabsSwitch() {
        CourierMainActivity main = login(COURIER, CourierMainActivity.class);
        assertTab(main, 0);
        tab(main, 1);
        assertTab(main, 1);
        tab(main, 2);
        assertTab(main, 2);
        tab(main, 0);
        assertTab(main, 0);
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() throws InterruptedException {
        CourierMainActivity main = login(COURIER, CourierMainActivity.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first press only shows the hint toast.
        assertEquals("再按一次退出程序", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertFalse(main.isFinishing());
        // Sleeping 2100 ms lets the two-second window lapse, so the next press counts as a first
        // press again. The third press, right after it, closes the screen.
        Thread.sleep(2100);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void driverTabsAreRoutePackagesMine() {
        DriverMainActivity main = login(DRIVER, DriverMainActivity.class);
        assertEquals("路线", text(main.findViewById(R.id.radioGroup), R.id.rb_moduleOne));
        assertEquals("包裹", text(main.findViewById(R.id.radioGroup), R.id.rb_moduleTwo));
        assertEquals("我的", text(main.findViewById(R.id.radioGroup), R.id.rb_moduleThree));
        FragmentManager fm = main.getSupportFragmentManager();
        // On the driver screen the three tags hold the route, package and mine fragments.
        assertTrue(fm.findFragmentByTag("tag0") instanceof RouteFragment);
        assertTrue(fm.findFragmentByTag("tag1") instanceof PackageFragment);
        assertTrue(fm.findFragmentByTag("tag2") instanceof MineFragment);
        assertTab(main, 0);
        tab(main, 1);
        assertTab(main, 1);
    }
}
