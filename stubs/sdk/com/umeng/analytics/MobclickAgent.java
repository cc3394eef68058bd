// Stand-in for the Umeng analytics SDK: written for this project, not the vendor's code.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Page and event statistics. The stand-in has no statistics server to report to, so every call
 * does nothing.
 */
public class MobclickAgent {

    public static void setDebugMode(boolean debug) {
    }

    public static void updateOnlineConfig(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> map, int du) {
    }
}
