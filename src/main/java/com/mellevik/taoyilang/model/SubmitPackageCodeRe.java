package com.mellevik.taoyilang.model;

/**
 * 提交扫码编号的返回，message为包裹的方向（下行或上行）
 */
public class SubmitPackageCodeRe extends BaseModel {
}
