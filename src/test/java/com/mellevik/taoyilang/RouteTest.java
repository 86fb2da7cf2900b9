package com.mellevik.taoyilang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.mellevik.taoyilang.activity.DriverMainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class RouteTest extends AppTest {
    private static ListView route() {
        DriverMainActivity main = login(DRIVER, DriverMainActivity.class);
        ListView lv = main.getSupportFragmentManager().findFragmentByTag("tag0").getView().findViewById(R.id.lv_route);
        waitFor(() -> lv.getAdapter().getCount() == 4);
        return lv;
    }

    private static View row(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    /** Names of the stations, the current one marked with "*". */
    private static String stations(ListView lv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            s.append(text(row(lv, i), R.id.tv_stationName))
                    .append(row(lv, i).findViewById(R.id.rl_arrive).getVisibility() == View.VISIBLE ? "* " : " ");
        }
        return s.toString().trim();
    }

    private static void confirm(ListView lv, int i, String message) {
        row(lv, i).findViewById(R.id.rl_arrive).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void confirmingArrivalMovesTheCurrentStationOn() {
        ListView lv = route();
        assertEquals("北京分拣中心 中关村站* 五道口站 上地站", stations(lv));
        confirm(lv, 1, "确认到达中关村站?");
        waitForToast("到站成功");
        waitFor(() -> stations(lv).equals("北京分拣中心 中关村站 五道口站* 上地站"));
    }

    @Test
    public void lastStationSendsNoNextStation() {
        List<?> stations = ReflectionHelpers.getField(backend, "stations");
        ReflectionHelpers.setField(stations.get(1), "status", 1);
        ReflectionHelpers.setField(stations.get(3), "status", 2);
        ListView lv = route();
        confirm(lv, 3, "确认到达上地站?");
        waitForToast("到站成功");
        waitFor(() -> stations(lv).equals("北京分拣中心 中关村站 五道口站 上地站"));
    }

    @Test
    public void staleStationShowsTheServersRefusal() {
        ListView lv = route();
        List<?> stations = ReflectionHelpers.getField(backend, "stations");
        ReflectionHelpers.setField(stations.get(1), "status", 1);
        confirm(lv, 1, "确认到达中关村站?");
        waitForToast("该站点不是当前站点");
        assertEquals("北京分拣中心 中关村站* 五道口站 上地站", stations(lv));
    }
}
