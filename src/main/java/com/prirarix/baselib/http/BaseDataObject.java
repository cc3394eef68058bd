package com.prirarix.baselib.http;

import com.google.gson.annotations.SerializedName;

/**
 * The server's reply envelope {errcode, errmsg, data} as the Retrofit stack reads it; status 0 is
 * success.
 */
public class BaseDataObject<T> {
    @SerializedName("errcode")
    private int status;
    @SerializedName("errmsg")
    private String msg;
    private T data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public boolean isOk() {
        return status == 0;
    }
}
