/*
 * Gson target for the delivery-failure detail reply; data carries the reason text and up to three
 * image URLs in separate fields.
 */
package com.mellevik.taoyilang.model;

/**
 * 派件失败详情：失败原因和最多三张图片
 */
public class DeliveryFailInfoModel extends BaseModel {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String errorDes;
        /**
         * Gson leaves each absent image key null, so every image field needs its own check.
         */
        private String imageUrl;
        private String imageUrlSecond;
        private String imageUrlThird;

        public String getErrorDes() {
            return errorDes;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getImageUrlSecond() {
            return imageUrlSecond;
        }

        public String getImageUrlThird() {
            return imageUrlThird;
        }
    }
}
