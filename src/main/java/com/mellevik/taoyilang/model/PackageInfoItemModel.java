/*
 * Gson target for a package's tracking reply: data wraps a result array whose entries hold a
 * status text and a creation time.
 */
package com.mellevik.taoyilang.model;

import java.util.List;

/**
 * 包裹的物流信息，最新的在前
 */
public class PackageInfoItemModel extends BaseModel {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Left null by Gson when the reply omits result.
         */
        private List<ResultBean> result;

        public List<ResultBean> getResult() {
            return result;
        }

        public static class ResultBean {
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
