package com.prirarix.whistle.common.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.appcenter.adapter.AppBeanListTypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each user's favourite apps on the device, so "my apps" can show them before the server
 * answers.
 */
public final class LocalAppInfoManager {
    private final SharedPreferences preferences;

    public LocalAppInfoManager(Context context) {
        // One prefs file for all users, keyed by session id, so each user's apps stay apart.
        preferences = context.getSharedPreferences("service_cache_list", Context.MODE_PRIVATE);
    }

    /**
     * The apps saved for the session, or an empty list.
     */
    public List<AppBean> getCachedAppInfos(String sessionId) {
        // A missing key reads as "", which Gson turns into null; the next line turns that null
        // into an empty list.
        List<AppBean> apps = WhistleUtils.gson.fromJson(preferences.getString(sessionId, ""),
                new AppBeanListTypeToken().getType());
        return apps == null ? new ArrayList<AppBean>() : apps;
    }

    public void saveAppInfos(String sessionId, List<AppBean> apps) {
        // apply() writes to disk in the background; reads through these prefs see the new value at
        // once.
        preferences.edit().putString(sessionId, WhistleUtils.gson.toJson(apps)).apply();
    }
}
