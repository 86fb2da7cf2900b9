package com.mellevik.taoyilang.model;

/**
 * 派件成功提交的返回
 */
public class DeliverySuccessModel {

    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }
}
