// Stand-in for the Alipay SDK: written for this project, not the vendor's code.
package com.alipay.sdk.util;

/**
 * Result of a payment taken over from a web page: the page to go back to once paid, or null
 * when the order was not paid.
 */
public class H5PayResultModel {
    private final String returnUrl;

    public H5PayResultModel(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getReturnUrl() {
        return returnUrl;
    }
}
