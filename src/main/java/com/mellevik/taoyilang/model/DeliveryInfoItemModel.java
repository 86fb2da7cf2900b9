/*
 * Gson target for the tracking reply of an express being delivered: data wraps sendFastMailList,
 * each entry a status text and a creation time.
 */
package com.mellevik.taoyilang.model;

import java.util.List;

/**
 * 派件中快递的物流信息，最新的在前
 */
public class DeliveryInfoItemModel extends BaseModel {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Null when the reply has no sendFastMailList key; entries keep the order the server
         * sends.
         */
        private List<SendFastMailListBean> sendFastMailList;

        public List<SendFastMailListBean> getSendFastMailList() {
            return sendFastMailList;
        }

        public static class SendFastMailListBean {
            private String statusDes;
            private long createTime;

            public String getStatusDes() {
                return statusDes;
            }

            public long getCreateTime() {
                return createTime;
            }
        }
    }
}
