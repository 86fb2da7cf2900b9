/*
 * Gson fills the two private fields straight from the reply JSON; subclasses add their own data
 * field.
 */
package com.mellevik.taoyilang.model;

/**
 * 接口返回的公共部分：状态码（0成功，10会话过期）和提示信息
 */
public class BaseModel {

    private int statusCode;
    private String message;

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
