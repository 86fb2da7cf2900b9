package com.mellevik.taoyilang.model;

import java.util.List;

/**
 * 快件列表（Url.QUERY_EXPRESS）的返回：状态码、提示信息和快件条目
 */
public abstract class ExpressListResult<T> extends BaseModel {

    /**
     * 快件条目，没有时为 null
     */
    public abstract List<T> getResultList();
}
