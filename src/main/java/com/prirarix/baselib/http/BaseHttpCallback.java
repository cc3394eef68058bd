package com.prirarix.baselib.http;

/**
 * Receives the result of a request of the Retrofit stack once it has been read.
 */
public abstract class BaseHttpCallback<T> {
    public abstract void afterReq(T result);
}
