package com.mellevik.taoyilang.model;

/**
 * 验证码接口的返回，data为提示文字
 */
public class VeriCodeModel {

    private int statusCode;
    private String message;
    private String data;

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
