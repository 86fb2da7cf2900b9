/*
 * Gson target for an image upload reply, adding only the data string to BaseModel's status and
 * message.
 */
package com.mellevik.taoyilang.model;

/**
 * 图片上传的返回，data为图片存放的路径
 */
public class ImageResponseModel extends BaseModel {

    private String data;

    public String getData() {
        return data;
    }
}
