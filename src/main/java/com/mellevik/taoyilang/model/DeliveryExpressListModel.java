/*
 * Gson target for the delivery list reply: statusCode and message from BaseModel, plus a data
 * object that wraps the result array.
 */
package com.mellevik.taoyilang.model;

import java.io.Serializable;
import java.util.List;

/**
 * 今日派件列表
 */
public class DeliveryExpressListModel extends ExpressListResult<DeliveryExpressListModel.DataBean.ResultBean> {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * Lets ExpressListFragment read the items without knowing this nesting; a missing data object
     * gives null, the same as a missing result array.
     */
    @Override
    public List<DataBean.ResultBean> getResultList() {
        return data != null ? data.getResult() : null;
    }

    /**
     * Holder for the nested data object; result stays null when the reply omits it.
     */
    public static class DataBean {
        private List<ResultBean> result;

        public List<ResultBean> getResult() {
            return result;
        }

        /**
         * 快递条目，作为"expressInfo"传给派件明细页面
         */
        public static class ResultBean implements Serializable {
            /**
             * Gson fills these fields from JSON keys of the same name; a missing numeric key stays
             * 0 and a missing string stays null.
             */
            private int id;
            private int status;
            private String code;
            private String fastMailName;
            private String fastMailImageUrl;
            private long createTime;
            private String statusDes;

            public int getId() {
                return id;
            }

            public int getStatus() {
                return status;
            }

            public String getCode() {
                return code;
            }

            public String getFastMailName() {
                return fastMailName;
            }

            public String getFastMailImageUrl() {
                return fastMailImageUrl;
            }

            public long getCreateTime() {
                return createTime;
            }

            public String getStatusDes() {
                return statusDes;
            }
        }
    }
}
