package com.mellevik.taoyilang.model;

/**
 * 派件失败提交的返回
 */
public class DeliveryFailSubimtModel {

    private int statusCode;
    private String message;

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
