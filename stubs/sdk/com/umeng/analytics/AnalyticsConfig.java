// Stand-in for the Umeng analytics SDK: written for this project, not the vendor's code.
package com.umeng.analytics;

import android.content.Context;

/**
 * Analytics settings; the stand-in reports to no server, so the key is not kept.
 */
public class AnalyticsConfig {

    public static void setAppkey(Context context, String appkey) {
    }
}
