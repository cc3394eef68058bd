// Stand-in for the Alipay SDK: written for this project, not the vendor's code.
package com.alipay.sdk.app;

import com.alipay.sdk.util.H5PayResultModel;

/**
 * Told how a payment taken over from a web page ended.
 */
public interface H5PayCallback {

    void onPayResult(H5PayResultModel result);
}
