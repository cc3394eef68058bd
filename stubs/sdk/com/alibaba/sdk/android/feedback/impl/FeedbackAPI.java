// Stand-in for the Alibaba feedback SDK: written for this project, not the vendor's code.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;

import org.json.JSONObject;

/**
 * The feedback service. The stand-in has no feedback server whose page it could open, so every
 * call does nothing.
 */
public class FeedbackAPI {

    public static void init(Application application, String appKey, String appSecret) {
    }

    public static void setAppExtInfo(JSONObject extInfo) {
    }

    public static void openFeedbackActivity() {
    }
}
