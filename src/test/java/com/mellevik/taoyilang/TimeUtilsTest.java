package com.mellevik.taoyilang;

import static org.junit.Assert.assertEquals;

import com.mellevik.taoyilang.util.SynUtils;
import com.mellevik.taoyilang.util.TimeUtils;

import org.junit.Test;

import java.util.GregorianCalendar;

public class TimeUtilsTest {
    private static final long S = 1000, M = 60 * S, H = 60 * M, D = 24 * H;

    /** The label for a time that many ms ago, retried until the call took under 20 ms. */
    private static String ago(long ms) {
        while (true) {
            long now = System.currentTimeMillis();
            String label = TimeUtils.getStandardDate(now - ms);
            if (System.currentTimeMillis() - now < 20) {
                return label;
            }
        }
    }

    @Test
    public void relativeLabels() {
        Object[][] cases = {{-5 * M, "刚刚"}, {1900L, "刚刚"}, {2 * S, "2秒前"}, {60020L, "1分钟前"},
                {61 * S, "2分钟前"}, {30 * M, "30分钟前"}, {3590 * S, "1小时前"}, {270 * M, "5小时前"},
                {23 * H + 30 * M, "1天前"}, {3 * D + H, "4天前"}, {29 * D + 12 * H, "1月前"}, {65 * D, "3月前"},
                {350 * D, "1年前"}, {800 * D, "3年前"}};
        for (Object[] c : cases) {
            assertEquals(String.valueOf(c[0]), c[1], ago(((Number) c[0]).longValue()));
        }
    }

    @Test
    public void listFormats() {
        long t = new GregorianCalendar(2024, 2, 5, 9, 7, 3).getTimeInMillis();
        assertEquals("03-05 09:07", TimeUtils.millis2PackageTime(t));
        assertEquals("2024-03-05 09:07:03", TimeUtils.millis2String(t));
        assertEquals("2024-03-05 09:07", SynUtils.timeStamp2Date(" " + t + " "));
        assertEquals("", SynUtils.timeStamp2Date("abc"));
        assertEquals("", SynUtils.timeStamp2Date(null));
    }
}
