/*
 * Defines integer status codes for shipments and for packages, plus a request code that identifies
 * scan results.
 */
package com.mellevik.taoyilang.util;

public class Constant {
    //正在仓库
    public static final int EXPRESS_IN_STORAGE = 0;
    //正在派送
    public static final int EXPRESS_IN_DELIVERY = 1;
    //派送失败
    public static final int EXPRESS_DELIVERY_FAIL = 2;
    //派送成功
    public static final int EXPRESS_DELIVERY_SUCCESS = 3;
    //在车上
    public static final int EXPRESS_IN_TRUCK = 4;
    //已揽件
    public static final int EXPRESS_RECEIVED = 5;
    //到达乡镇
    public static final int EXPRESS_ARRIVE_STATION = 6;
    //到达中心
    public static final int EXPRESS_ARRIVE_CENTER = 7;
    //扫码结果码
    public static final int SCAN_CODE_TYPE_RESULT = 9527;

    /**
     * Package statuses reuse 0 to 2, which overlap the shipment statuses above, so a raw value
     * only has meaning when compared against the group it came from.
     */
    public static final int PACKAGE_PACKAGED  = 0;
    public static final int PACKAGE_IN_TRUCK = 1;
    public static final int PACKAGE_ARRIVE_STATION  = 2;
}
