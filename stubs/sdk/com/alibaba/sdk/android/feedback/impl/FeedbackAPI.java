// Stand-in for the Alibaba feedback SDK: written for this project, not the vendor's code.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;

import org.json.JSONObject;

/**
 * The feedback service. The stand-in has no feedback server whose page it could open: it keeps
 * the info the app attaches, and the info of the feedback page last opened.
 */
public class FeedbackAPI {
    private static JSONObject appExtInfo;
    /** The info the feedback page was last opened with, null before any. */
    public static JSONObject openedWith;

    public static void init(Application application, String appKey, String appSecret) {
    }

    public static void setAppExtInfo(JSONObject extInfo) {
        appExtInfo = extInfo;
    }

    public static void openFeedbackActivity() {
        openedWith = appExtInfo;
    }
}
