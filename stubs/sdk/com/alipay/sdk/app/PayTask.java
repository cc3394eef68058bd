// Stand-in for the Alipay SDK: written for this project, not the vendor's code.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

/**
 * Payment. The stand-in has no Alipay client or server to pay through: it takes over Alipay web
 * pages as the SDK does, and answers every one of them as not paid.
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * @return whether the url is an Alipay page, which the task then handles instead of the page
     */
    public boolean payInterceptorWithUrl(String url, boolean isShowPayLoading, H5PayCallback callback) {
        String host = Uri.parse(url).getHost();
        if (host == null || !(host.equals("alipay.com") || host.endsWith(".alipay.com"))) {
            return false;
        }
        callback.onPayResult(new H5PayResultModel(null));
        return true;
    }
}
