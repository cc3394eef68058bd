package com.prirarix.whistle.common.http;

/**
 * The reply envelope of the app server: {"errcode": int, "errmsg": string, "data": T}. Status 0
 * means success.
 */
public class DataObject<T> {
    private int errcode;
    private String errmsg;
    private T data;

    public int getStatus() {
        return errcode;
    }

    public String getMsg() {
        return errmsg;
    }

    public T getData() {
        return data;
    }

    public boolean isOk() {
        return errcode == 0;
    }
}
