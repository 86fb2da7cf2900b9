/*
 * Gson target for the login and password-recovery replies; SynUtils.saveUser copies every DataBean
 * field into the "loginUser" preferences, one key per field.
 */
package com.mellevik.taoyilang.model;

/**
 * 用户信息：登录、找回密码接口的返回
 */
public class User extends BaseModel {

    private DataBean data;

    /**
     * Null when the reply has no data object; saveUser reads it without a check, so only pass it a
     * populated reply.
     */
    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Gson matches fields to JSON keys by name, so renaming any field, crateTime included,
         * stops it being filled unless the key changes too.
         */
        private int id;
        private String name;
        private String password;
        private String phone;
        private String headImageUrl;
        private String nickName;
        private int sex;
        private int status;
        private long crateTime;
        private String note;
        private int parentId;
        //1 快递员，2 司机
        private int roleId;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPassword() {
            return password;
        }

        public String getPhone() {
            return phone;
        }

        public String getHeadImageUrl() {
            return headImageUrl;
        }

        public String getNickName() {
            return nickName;
        }

        public int getSex() {
            return sex;
        }

        public int getStatus() {
            return status;
        }

        public long getCrateTime() {
            return crateTime;
        }

        public String getNote() {
            return note;
        }

        public int getParentId() {
            return parentId;
        }

        public int getRoleId() {
            return roleId;
        }
    }
}
