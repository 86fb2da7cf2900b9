package com.mellevik.taoyilang.model;

/**
 * 派件失败提交的返回
 */
public class DeliveryFailSubimtModel extends BaseModel {
}
