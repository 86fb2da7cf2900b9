/*
 * Gson target for the tracking reply of a received express: data wraps messageList, each entry a
 * status text and a creation time.
 */
package com.mellevik.taoyilang.model;

import java.util.List;

/**
 * 揽件快递的物流信息，最新的在前
 */
public class ReceiveInfoItemModel extends BaseModel {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Null when the reply omits messageList, so callers must check it before iterating.
         */
        private List<MessageListBean> messageList;

        public List<MessageListBean> getMessageList() {
            return messageList;
        }

        public static class MessageListBean {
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
