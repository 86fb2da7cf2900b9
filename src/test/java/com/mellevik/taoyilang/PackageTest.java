/*
 * Exercises the driver's package page: the downward and upward lists, pull-down refresh, pull-up
 * paging, the empty message, and codes entered by camera scan or typed into a dialog. open logs in
 * as the driver, shows the second tab and waits for rows. rows renders every data row as "code
 * state" text, which the waits compare against. Tests add, change or remove backend packages by
 * reflection before or during a run. The fields keep the page, the list and the scan request for
 * later steps.
 */
package com.mellevik.taoyilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellevik.taoyilang.activity.DriverMainActivity;
import com.mellevik.taoyilang.activity.LoginActivity;
import com.mellevik.taoyilang.activity.PackageDetailActivity;
import com.mellevik.taoyilang.activity.PackageScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Map;

public class PackageTest extends AppTest {
    private DriverMainActivity main;
    private View page;
    private PullToRefreshListView ptr;
    private ListView lv;
    private ShadowActivity.IntentForResult started;

    private void open() {
        main = login(DRIVER, DriverMainActivity.class);
        ((RadioButton) main.findViewById(R.id.rb_moduleTwo)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        page = main.getSupportFragmentManager().findFragmentByTag("tag1").getView();
        ptr = page.findViewById(R.id.pullToRefreshListView);
        lv = ptr.getRefreshableView();
        // Waits for the first answer to fill the list.
        waitFor(() -> !rows().isEmpty());
    }

    /** The rows as "code label", comma separated. */
    private String rows() {
        // PullToRefreshListView wraps its adapter with header and footer views; unwrapping gives
        // only the data rows.
        ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, lv);
            s.append(i > 0 ? ", " : "").append(text(row, R.id.tv_packageCode)).append(' ').append(text(row, R.id.tv_packageState));
        }
        return s.toString();
    }

    private void waitRows(String expected) {
        waitFor(() -> rows().equals(expected));
    }

    private void pull(float from, float to) {
        // Pulling down (from < to) first scrolls to the top, and pulling up first scrolls to the
        // bottom, because a pull only starts at that end.
        int direction = from < to ? -1 : 1;
        while (lv.canScrollList(direction)) {
            lv.scrollListBy(direction * 100);
        }
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Sends a down, a move and an up at x 100. For example, pull(100, 300) goes down at y
            // 100, then moves and lifts at y 300: a 200-pixel pull down.
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, action == MotionEvent.ACTION_DOWN ? from : to, 0));
        }
    }

    private static void typeCode(View opener, String code) {
        opener.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_code)).setText(code);
        dialog.findViewById(R.id.tv_confirm).performClick();
    }

    private static void addPackage(int type, String code, long minutesAgo) {
        // Calls the backend's pkg with the type, the code, a station, status 0 and a creation time
        // minutesAgo minutes back; e.g. 1 minute is 60,000 ms.
        ReflectionHelpers.callInstanceMethod(backend, "pkg", ClassParameter.from(int.class, type),
                ClassParameter.from(String.class, code), ClassParameter.from(String.class, "上地站"),
                ClassParameter.from(int.class, 0), ClassParameter.from(long.class, System.currentTimeMillis() - minutesAgo * 60_000));
    }

    private static Map<Integer, ?> packages() {
        return ReflectionHelpers.getField(backend, "packages");
    }

    private String error() {
        View e = page.findViewById(R.id.ll_error);
        // The message counts as shown only when the container, icon and text are all visible;
        // otherwise the empty string is returned.
        boolean shown = e.getVisibility() == View.VISIBLE && e.findViewById(R.id.iv_error).getVisibility() == View.VISIBLE
                && e.findViewById(R.id.tv_error).getVisibility() == View.VISIBLE;
        return shown ? text(e, R.id.tv_error) : "";
    }

    @Test
    public void listsBothDirectionsRefreshesAndOpensADetail() {
        open();
        waitRows("PKG-D-003 已打包, PKG-D-001 已打包, PKG-D-002 已装车");
        // A type 1 package one minute old becomes the newest, so a pull down lists it first.
        addPackage(1, "PKG-D-004", 1);
        pull(100, 300);
        waitRows("PKG-D-004 已打包, PKG-D-003 已打包, PKG-D-001 已打包, PKG-D-002 已装车");
        pull(300, 100);
        // Pulling up with no further page gives a toast and ends the refresh.
        waitForToast("没有更多了");
        assertFalse(ptr.isRefreshing());
        page.findViewById(R.id.rl_receive).performClick();
        waitRows("PKG-U-001 已打包, PKG-U-002 已装车");
        // Position 2 counts the list's header, so it is the second upward row, PKG-U-002.
        lv.performItemClick(null, 2, 0);
        ListView events = next(main, PackageDetailActivity.class).findViewById(R.id.lv_package_info);
        // The detail shows a head row plus two events.
        waitFor(() -> events.getAdapter().getCount() == 3);
        assertEquals("PKG-U-002", text(events.getAdapter().getView(0, null, events), R.id.tv_number));
        assertEquals("已装车", text(events.getAdapter().getView(1, null, events), R.id.tv_delivery_info));
    }

    @Test
    public void switchingDirectionDropsTheOtherDirectionsLateAnswer() {
        // Logs in without building the main screen yet, so that the screen can be created inside
        // the lock below.
        LoginActivity login = typeLogin(DRIVER, "123456");
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        synchronized (backend) { // the stand-in answers no page until the user has switched to 上行
            main = Robolectric.buildActivity(DriverMainActivity.class, started[0]).setup().get();
            page = main.getSupportFragmentManager().findFragmentByTag("tag1").getView();
            page.findViewById(R.id.rl_receive).performClick();
        }
        lv = ((PullToRefreshListView) page.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
        // Waits 1.5 s so that a late downward answer would have landed; only upward rows may be
        // listed after that.
        long settled = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals("PKG-U-001 已打包, PKG-U-002 已装车", rows());
    }

    @Test
    public void pullingUpAppendsTheNextPage() {
        // Adds twenty type 1 packages aged 1000 to 1019 minutes, older than the three seeded ones,
        // so they fill the first page of 20. PKG-D-119 is the oldest.
        for (int i = 0; i < 20; i++) {
            addPackage(1, "PKG-D-1" + i, 1000 + i);
        }
        open();
        waitFor(() -> rows().split(", ").length == 20);
        pull(300, 100);
        waitFor(() -> rows().endsWith("PKG-D-118 已打包, PKG-D-119 已打包") && !ptr.isRefreshing());
        // The pull-up adds the remaining three rows, for 23 in all.
        assertEquals(23, rows().split(", ").length);
    }

    @Test
    public void emptyDirectionShowsTheEmptyMessageInTheFooter() {
        // Removes every type 2 package so the upward direction has nothing to list.
        packages().values().removeIf(k -> (int) ReflectionHelpers.getField(k, "type") == 2);
        open();
        waitRows("PKG-D-003 已打包, PKG-D-001 已打包, PKG-D-002 已装车");
        assertEquals("", error());
        page.findViewById(R.id.rl_receive).performClick();
        // The empty message appears with no rows listed; switching back to downward clears it.
        waitFor(() -> error().equals("没有查询到相关包裹"));
        assertEquals("", rows());
        page.findViewById(R.id.rl_deliver).performClick();
        waitRows("PKG-D-003 已打包, PKG-D-001 已打包, PKG-D-002 已装车");
        assertEquals("", error());
    }

    @Test
    public void pullingDownToAnEmptyListEndsTheRefresh() {
        open();
        waitRows("PKG-D-003 已打包, PKG-D-001 已打包, PKG-D-002 已装车");
        // Emptying the backend before the pull makes its answer empty, and the refresh must still
        // end.
        packages().clear();
        pull(100, 300);
        waitFor(() -> error().equals("没有查询到相关包裹"));
        assertFalse("still refreshing", ptr.isRefreshing());
    }

    private PackageScanActivity scan() {
        page.findViewById(R.id.iv_titleRight).performClick();
        started = shadowOf(main).getNextStartedActivityForResult();
        // Masks to the low 16 bits, because a request started from a support fragment can carry
        // the fragment's index in the upper bits.
        assertEquals(9527, started.requestCode & 0xffff);
        return Robolectric.buildActivity(PackageScanActivity.class, started.intent).setup().get();
    }

    private static void frame(Activity scan, String code) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        // An NV21 frame of 640 by 480: 307,200 luma bytes set to white, then 153,600 chroma bytes
        // set to the neutral 128.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Draws the 200 by 200 code with dark modules as 0, centred: x offset (640 − 200)
                // / 2 = 220, y offset (480 − 200) / 2 = 140.
                nv21[(y + 140) * 640 + x + 220] = qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        Camera camera = ReflectionHelpers.getField(scan.findViewById(R.id.zxingview), "mCamera");
        // Feeds the frame to the scanning view's camera as a preview callback.
        shadowOf(camera).invokePreviewCallback(nv21);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedPackageShowsOnTheDirectionTheAnswerNames() throws Exception {
        open();
        waitRows("PKG-D-003 已打包, PKG-D-001 已打包, PKG-D-002 已装车");
        PackageScanActivity scan = scan();
        // Scans an upward code while the downward list is shown.
        frame(scan, "PKG-U-001");
        assertEquals("PKG-U-001", text(scan.findViewById(android.R.id.content), R.id.tv_newest_num));
        scan.findViewById(R.id.tv_submit).performClick();
        waitFor(scan::isFinishing);
        shadowOf(main).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // The result switches the page to upward, where PKG-U-001 now reads 已装车 and the upward
        // underline shows.
        waitRows("PKG-U-001 已装车, PKG-U-002 已装车");
        assertEquals(View.VISIBLE, page.findViewById(R.id.line_receive).getVisibility());
    }

    @Test
    public void typedCodeShowsOnTheDirectionTheAnswerNames() {
        open();
        page.findViewById(R.id.rl_receive).performClick();
        waitRows("PKG-U-001 已打包, PKG-U-002 已装车");
        typeCode(page.findViewById(R.id.iv_titleLift), "PKG-D-002");
        // A downward code typed from the upward list switches back and shows PKG-D-002 as 已到站点.
        waitRows("PKG-D-003 已打包, PKG-D-001 已打包, PKG-D-002 已到站点");
        assertEquals(View.VISIBLE, page.findViewById(R.id.line_deliver).getVisibility());
    }

    @Test
    public void arrivedUpwardPackageIsAtTheSortingCentre() {
        open();
        typeCode(page.findViewById(R.id.iv_titleLift), "PKG-U-002");
        // An upward code typed from the downward list switches to upward and shows 已到分拣中心.
        waitRows("PKG-U-001 已打包, PKG-U-002 已到分拣中心");
    }

    @Test
    public void unknownOrArrivedCodesKeepTheScanScreenOpen() {
        // Puts status 2 on the package stored under key 2 before the page loads.
        ReflectionHelpers.setField(packages().get(2), "status", 2);
        open();
        for (String code : new String[]{"PKG-X-404", "PKG-D-002"}) {
            PackageScanActivity scan = scan();
            // A code unknown to the backend, then PKG-D-002, is typed into the scan screen's
            // dialog and submitted.
            typeCode(scan.findViewById(R.id.iv_input), code);
            scan.findViewById(R.id.tv_submit).performClick();
            long end = System.currentTimeMillis() + 1500;
            // After 1.5 s the scan screen must still be open for each code.
            waitFor(() -> System.currentTimeMillis() > end);
            assertFalse(scan.isFinishing());
        }
    }
}
