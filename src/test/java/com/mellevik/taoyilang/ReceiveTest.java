package com.mellevik.taoyilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.mellevik.taoyilang.activity.CourierMainActivity;
import com.mellevik.taoyilang.activity.ReceiveDetailActivity;
import com.mellevik.taoyilang.activity.ReceiveScanActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

public class ReceiveTest extends AppTest {
    private static Fragment receiveTab(CourierMainActivity main) {
        ((RadioButton) main.findViewById(R.id.rb_moduleTwo)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("tag1");
    }

    private static ListView received(Fragment tab, int count) {
        ListView lv = tab.getView().findViewById(R.id.lv_receive);
        waitFor(() -> lv.getAdapter().getCount() == count);
        return lv;
    }

    private static String row(ListView lv, int position, int id) {
        return text(lv.getAdapter().getView(position, null, lv), id);
    }

    private static ReceiveScanActivity scanner(Fragment tab) {
        tab.getView().findViewById(R.id.tv_scan).performClick();
        return next(tab.getActivity(), ReceiveScanActivity.class);
    }

    private static String count(ReceiveScanActivity scan) {
        return ((TextView) scan.findViewById(R.id.tv_numCount)).getText().toString();
    }

    private static void type(ReceiveScanActivity scan, String code) {
        scan.findViewById(R.id.iv_input).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.et_code)).setText(code);
        dialog.findViewById(R.id.tv_confirm).performClick();
    }

    /** Hands the camera a 640x480 NV21 frame showing the code as a CODE_128 barcode. */
    private static void show(ReceiveScanActivity scan, String code) {
        BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, 400, 120);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, 0, 640 * 480, (byte) 255);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    frame[(y + 180) * 640 + x + 120] = 0;
                }
            }
        }
        Camera camera = ReflectionHelpers.getField(scan.findViewById(R.id.zxingview), "mCamera");
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receivedParcelOpensWithItsMessages() {
        CourierMainActivity main = login(COURIER, CourierMainActivity.class);
        ListView lv = received(receiveTab(main), 1);
        assertEquals("ST5000000005", row(lv, 0, R.id.tv_expressCode));
        assertEquals("已揽件", row(lv, 0, R.id.tv_status));
        lv.performItemClick(null, 0, 0);
        ListView info = next(main, ReceiveDetailActivity.class).findViewById(R.id.lv_receive_info);
        waitFor(() -> info.getAdapter().getCount() == 2);
        assertEquals("ST5000000005", row(info, 0, R.id.tv_number));
        assertEquals("已揽件", row(info, 1, R.id.tv_delivery_info));
    }

    @Test
    public void scannedAndTypedCodesAreReceived() {
        CourierMainActivity main = login(COURIER, CourierMainActivity.class);
        Fragment tab = receiveTab(main);
        ReceiveScanActivity scan = scanner(tab);
        show(scan, "RC1000000001");
        assertEquals("RC1000000001", ((TextView) scan.findViewById(R.id.tv_newest_num)).getText().toString());
        type(scan, "RC1000000002");
        type(scan, "RC1000000001");
        assertEquals("请不要重复扫描", ShadowToast.getTextOfLatestToast());
        assertEquals("本次扫描共2条", count(scan));
        scan.findViewById(R.id.tv_submit).performClick();
        waitForToast("提交成功");
        assertTrue(scan.isFinishing());
        Instrumentation instrumentation = ReflectionHelpers.getField(main, "mInstrumentation");
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        ListView lv = received(tab, 3);
        assertEquals("RC1000000002", row(lv, 0, R.id.tv_expressCode));
        assertEquals("RC1000000001", row(lv, 1, R.id.tv_expressCode));
    }

    @Test
    public void submitClosesOnlyWhenThereIsNothingOrTheBackendTakesTheCodes() {
        Fragment tab = receiveTab(login(COURIER, CourierMainActivity.class));
        ReceiveScanActivity empty = scanner(tab);
        type(empty, "");
        empty.findViewById(R.id.tv_submit).performClick();
        assertTrue(empty.isFinishing());
        ReceiveScanActivity scan = scanner(tab);
        type(scan, "RC1000000001");
        type(scan, "ST5000000005");
        scan.findViewById(R.id.tv_submit).performClick();
        long settled = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertFalse(scan.isFinishing());
        assertEquals("本次扫描共2条", count(scan));
        assertEquals(5, ((Map<?, ?>) ReflectionHelpers.getField(backend, "parcels")).size());
    }
}
