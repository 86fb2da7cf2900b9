/*
 * Gson target for the route reply. data is a top-level array of stations rather than an object,
 * and RouteFragment hands it straight to its adapter.
 */
package com.mellevik.taoyilang.model;

import java.util.List;

/**
 * 司机的线路站点列表
 */
public class RouteModel extends BaseModel {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String routeName;
        //0 未到达，1 已到达，2 当前站点
        private int status;

        public int getId() {
            return id;
        }

        public String getRouteName() {
            return routeName;
        }

        public int getStatus() {
            return status;
        }
    }
}
