package com.mellevik.taoyilang.model;

/**
 * 派件成功提交的返回
 */
public class DeliverySuccessModel extends BaseModel {
}
