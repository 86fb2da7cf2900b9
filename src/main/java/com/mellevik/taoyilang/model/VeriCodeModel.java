/*
 * Gson target for the verification code reply; data holds a text string beside BaseModel's status
 * and message.
 */
package com.mellevik.taoyilang.model;

/**
 * 验证码接口的返回，data为提示文字
 */
public class VeriCodeModel extends BaseModel {

    private String data;

    public String getData() {
        return data;
    }
}
