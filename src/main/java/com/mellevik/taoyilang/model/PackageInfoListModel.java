/*
 * Gson target for one page of the package list: data wraps a result array of ResultBean entries.
 * The entries are Serializable, so a screen can pass one on in an Intent extra.
 */
package com.mellevik.taoyilang.model;

import java.io.Serializable;
import java.util.List;

/**
 * 今日包裹列表（一页）
 */
public class PackageInfoListModel extends BaseModel {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Null when the reply has no result key. Unlike the express list models, there is no
         * getResultList shortcut, so callers go through getData and must null-check that too.
         */
        private List<ResultBean> result;

        public List<ResultBean> getResult() {
            return result;
        }

        /**
         * 包裹条目，作为"packageInfo"传给包裹详情页面
         */
        public static class ResultBean implements Serializable {
            private int id;
            //0 已打包，1 在车上，2 已到站
            private int status;
            private String stationName;
            private String code;
            private long createTime;
            private String statusDes;

            public int getId() {
                return id;
            }

            public int getStatus() {
                return status;
            }

            public String getStationName() {
                return stationName;
            }

            public String getCode() {
                return code;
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
