package com.prirarix.whistle.common.entity;

/**
 * How a web app is opened (AppBean.open_with): "default" means the system browser.
 */
public class OpenWithBean {

    private String browser;

    /**
     * Null when the reply leaves it out; compare it with "default" using equals.
     */
    public String getBrowser() {
        return browser;
    }
}
