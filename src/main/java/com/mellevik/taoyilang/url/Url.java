/*
 * Holds the server endpoint addresses the app calls and the media type for JSON request bodies.
 * Every endpoint except RESOURCE_BASE is BASE_ADDRESS plus a path, so changing BASE_ADDRESS moves
 * all of them together. RESOURCE_BASE points at a separate host and must be changed on its own.
 */
package com.mellevik.taoyilang.url;

import okhttp3.MediaType;

public class Url {

    /**
     * Parsed once when the class loads; its charset parameter declares UTF-8 encoding for any body
     * built with this type.
     */
    public final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Each endpoint below joins only constants, so it is a compile-time constant that Java copies
     * into the classes that use it; those classes must be recompiled after the base changes.
     */
    public static final String BASE_ADDRESS = "https://app.example";
    public static final String SUBMIT_RECEIVE_CODES = BASE_ADDRESS + "/fastMail/receiveMail";//收件扫件
    public static final String GET_DELIVERYING_INFO = BASE_ADDRESS + "/fastMail/selectSendMailMessage";//得到用户正在派送的快件信息
    public static final String SEND_DELIVERY_SUCCESS = BASE_ADDRESS + "/fastMail/saveSendSuccessInfo";//上报派送成功信息
    public static final String QUERY_EXPRESS = BASE_ADDRESS + "/fastMail/selectTodayFastMail";//查询当天当前用户的物品
    public static final String UPDATE_ROUTE = BASE_ADDRESS + "/package/updateRouteNameStatus";//更改路线名称
    public static final String GET_VERI_CODE = BASE_ADDRESS + "/user/sendCode";//获取验证码
    public static final String SET_PWD = BASE_ADDRESS + "/user/getBackPassword";//设置密码
    public static final String PWD_LOGIN = BASE_ADDRESS + "/user/login";//用户登录
    public static final String GET_DELIVERY_FAIL_INFO = BASE_ADDRESS + "/fastMail/selectErrorInfo";//取得错单原因
    public static final String ISSUE_DELIVERY_FAIL_INFO = BASE_ADDRESS + "/fastMail/saveSendFailInfo";//上报错单原因
    public static final String UPDATE_USER_INFO = BASE_ADDRESS + "/user/addOrUpdateObject";//设置用户的邮箱和brener
    public static final String SUBMIT_PACKAGE_CODES = BASE_ADDRESS + "/package/sendAndReceivePackage";//扫码扫出和入出的接口
    public static final String GET_PACKAGE_INFO = BASE_ADDRESS + "/package/selectPackageDetail";//包裹详情
    public static final String SUBMIT_DELIVER_CODES = BASE_ADDRESS + "/fastMail/sendMail";//发货扫码
    public static final String LOG_OUT = BASE_ADDRESS + "/user/loginOut";
    public static final String QUERY_PACKAGE = BASE_ADDRESS + "/package/selectTodayPackage";//查询物品
    public static final String GET_VERSION_INFO = BASE_ADDRESS + "/user/aboutUs";//获取app更新下载的信息
    public static final String SUBMIT_USER_HEAD = BASE_ADDRESS + "/fileUpload/uploadObject";
    public static final String QUERY_ROUTE = BASE_ADDRESS + "/package/selectRoute";//查询路线
    /**
     * Not derived from BASE_ADDRESS, so changing the base leaves this address as it is.
     */
    public static final String RESOURCE_BASE = "http://media.example";
}
