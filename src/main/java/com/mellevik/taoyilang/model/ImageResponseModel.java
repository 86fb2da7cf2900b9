package com.mellevik.taoyilang.model;

/**
 * 图片上传的返回，data为图片存放的路径
 */
public class ImageResponseModel {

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
