package com.prirarix.whistle.common.entity;

/**
 * An authorization code for binding the WeChat service, valid for time seconds.
 */
public class AuthCodeBean {

    private String rcode;
    /**
     * How many seconds rcode stays valid.
     */
    private int time;

    public String getRcode() {
        return rcode;
    }

    public int getTime() {
        return time;
    }
}
