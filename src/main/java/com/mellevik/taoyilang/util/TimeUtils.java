/*
 * Turns epoch-millisecond timestamps into text, either with a fixed date pattern or as a relative
 * Chinese phrase measured back from the current clock. The fixed patterns share three formatters
 * that are built once with the default locale, and every one of them goes through the two-argument
 * millis2String.
 */
package com.mellevik.taoyilang.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeUtils {

    private static final DateFormat DEFAULT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static final DateFormat MIN_SEC_FORMAT = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private static final DateFormat PACKAGE_ITEM_FORMAT = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

    /**
     * 格式化为标准时间 yyyy-MM-dd HH:mm:ss
     */
    public static String millis2String(long millis) {
        return millis2String(millis, DEFAULT_FORMAT);
    }

    /**
     * 时间戳转换为分:秒格式
     */
    public static String millis2MSString(long millis) {
        // Formats a point in time, not a length, so hours are dropped: in a zone with a whole-hour
        // offset, 3,700,000 ms gives 01:40, not 61:40.
        return millis2String(millis, MIN_SEC_FORMAT);
    }

    /**
     * 包裹条目日期格式的时间格式化：MM-dd HH:mm
     */
    public static String millis2PackageTime(long millis) {
        return millis2String(millis, PACKAGE_ITEM_FORMAT);
    }

    /**
     * 格式用自定义格式化
     */
    public static String millis2String(long millis, DateFormat format) {
        return format.format(new Date(millis));
    }

    /**
     * Rounds the elapsed time up to each unit and uses the largest unit whose count is above 1.
     * For example, 90,000 ms gives minute ceil(1.5)=2 while hour and every larger unit give 1, so
     * the result is 2分钟前.
     */
    public static String getStandardDate(long timeData) {


        StringBuffer sb = new StringBuffer();

        long time = System.currentTimeMillis()
                - (timeData);

        // Integer division happens before ceil here, so seconds are truncated, while the other
        // units divide by a float and round up.
        long mill = (long) Math.ceil(time / 1000);//秒前

        long minute = (long) Math.ceil(time / 60 / 1000.0f);// 分钟前

        long hour = (long) Math.ceil(time / 60 / 60 / 1000.0f);// 小时

        long day = (long) Math.ceil(time / 24 / 60 / 60 / 1000.0f);// 天前

        long month = (long) Math.ceil(time / 30 / 24 / 60 / 60 / 1000.0f);// 月前

        long year = (long) Math.ceil(time / 365 / 24 / 60 / 60 / 1000.0f);// 年前
        // A count of exactly 1 falls through to the next smaller unit, so 30 minutes (hour
        // ceil(0.5)=1) reads as 30分钟.
        if (year - 1 > 0) {
            sb.append(year + "年");
        } else if (month - 1 > 0) {
            // Month can reach 12 while year is still 1: 360 days gives month ceil(12.0)=12 and
            // year ceil(0.99)=1, so the phrase becomes one year.
            if (month >= 12) {
                sb.append("1年");
            } else {
                sb.append(month + "月");
            }
        } else if (day - 1 > 0) {
            if (day >= 30) {
                sb.append("1月");
            } else {
                sb.append(day + "天");
            }
        } else if (hour - 1 > 0) {
            if (hour >= 24) {
                sb.append("1天");
            } else {
                sb.append(hour + "小时");
            }
        } else if (minute - 1 > 0) {
            // This branch is reached only when hour is 1, which keeps minute at most 60.
            if (minute == 60) {
                sb.append("1小时");
            } else {
                sb.append(minute + "分钟");
            }
        } else if (mill - 1 > 0) {
            if (mill == 60) {
                sb.append("1分钟");
            } else {
                sb.append(mill + "秒");
            }
        } else {
            // Covers anything under 2 seconds and any timestamp later than now, because every
            // count is then at most 1. This is the only result without the 前 suffix.
            sb.append("刚刚");
        }
        if (!sb.toString().equals("刚刚")) {

            sb.append("前");

        }

        return sb.toString();
    }
}
