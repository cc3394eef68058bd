/*
 * Logs each analytics event through AppLogger and forwards it to MobclickAgent with "ws_" put in
 * front of the event id, so onCountEvent(ctx, "open") is reported as "ws_open". The build methods
 * make fresh parameter maps keyed by the school domain, read from WhistleApplication at call time,
 * for callers to pass to the event methods.
 */
package com.prirarix.whistle.common.utils;

import android.content.Context;

import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AppBean;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public abstract class StatisticsUtils {


    private static final String tag = StatisticsUtils.class.getSimpleName();

    static {
        // Runs once, when the class is first used, before any event is sent.
        MobclickAgent.setDebugMode(true);
    }

    public static void onCountEvent(Context context, String eventId, Map<String, String> map) {
        AppLogger.info(tag, "onCountEvent " + eventId + "    map:" + map);
        MobclickAgent.onEvent(context, "ws_" + eventId, map);
    }

    public static void onCountEvent(Context context, String eventId) {
        AppLogger.info(tag, "onCountEvent " + eventId);
        MobclickAgent.onEvent(context, "ws_" + eventId);
    }

    public static void onDurationEvent(Context context, String eventId, Map<String, String> map, int du) {
        AppLogger.info(tag, "onDurationEvent " + eventId + "   du:" + du + "    map:" + map);
        // du is reported as the event's numeric value alongside the map.
        MobclickAgent.onEventValue(context, "ws_" + eventId, map, du);
    }

    public static Map<String, String> buildAppParams(String appname) {
        Map<String, String> map = new HashMap<>();
        String domain = WhistleApplication.getInstance2().getSchool();
        map.put("domain", domain);
        map.put("appname", appname);
        // Joins domain and app name, e.g. "abc" and "mail" give "abc_mail"; a null domain gives
        // "null_mail".
        map.put("domain_app", domain + "_" + appname);
        return map;
    }

    public static Map<String, String> buildDomainParams() {
        Map<String, String> map = new HashMap<>();
        String domain = WhistleApplication.getInstance2().getSchool();
        map.put("domain", domain);
        return map;
    }

    public static Map<String, String> buildAppParams(AppBean appbean) {
        return buildAppParams(appbean.getApp_name());
    }

    public static Map<String, String> buildAppTypeParams(AppBean appbean, String type) {
        String domain = WhistleApplication.getInstance2().getSchool();
        Map<String, String> map = buildAppParams(appbean.getApp_name());
        map.put("app_type", type);
        // Extends the app map, so the result holds domain, appname, domain_app, app_type and
        // domain_app_type.
        map.put("domain_app_type", domain+"_"+type);
        return map;
    }
}
