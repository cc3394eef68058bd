/*
 * Tracks how long the app stays in the foreground and reports that, along with app launches, to
 * the statistics endpoint. Each foreground-to-background span becomes a session record, appended
 * to usedTimeHistory and written to preferences as a JSON array so it survives a restart;
 * commitLastData reloads those records on the next run. Uploads send the whole history, and only
 * an ok reply clears both the memory and preference copies. Every report carries device and user
 * fields from fillDeviceInfo, and session-time replies pass through wrapCallback, which stores a
 * changed skey on the current user.
 */
package com.prirarix.whistle.common.http;

import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.baselib.util.NetworkUtils;
import com.prirarix.whistle.common.utils.SimUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class StatisticClient {
    public static final String TAG = StatisticClient.class.getSimpleName();
    /**
     * The shared instance, created on the first getInstance call.
     */
    private static StatisticClient instance;
    public String usedTimeKey = "used_time_history";
    /**
     * Start of the current session, in milliseconds. It is reset when the app comes to the
     * foreground, after each background record, and after a successful upload.
     */
    public long lastResumeTime;
    /**
     * Sessions the server has not yet confirmed. Mirrored in preferences under usedTimeKey.
     */
    public ArrayList<UsedTimeBean> usedTimeHistory;
    public WhistleApplication application;

    private StatisticClient() {
        lastResumeTime = System.currentTimeMillis();
        usedTimeHistory = new ArrayList<>();
        application = WhistleApplication.getInstance2();
    }

    public static StatisticClient getInstance() {
        if (instance == null) {
            instance = new StatisticClient();
        }
        return instance;
    }

    /**
     * Uploads the session history a previous run persisted but could not send.
     */
    public final void commitLastData(@Nullable HttpCallback callback) {
        // Defaults to an empty array, so a fresh install parses to an empty list and the method
        // returns early.
        String json = PreferenceUtils.getString(usedTimeKey, "[]");
        ArrayList<UsedTimeBean> history = WhistleUtils.gson.fromJson(json, new TypeToken<ArrayList<UsedTimeBean>>() {
        }.getType());
        if (history == null || history.isEmpty()) {
            return;
        }
        // The loaded records are added to whatever is already in memory before the upload.
        usedTimeHistory.addAll(history);
        if (application.cloudConfig != null
                && WhistleApplication.getInstance2().getCurrentUser() != UserBean.getDefaultUser()) {
            uploadUsedTime(WhistleUtils.gson.toJson(usedTimeHistory), new ClearUsedTimeCallback(this));
        }
    }

    /**
     * A session starts when the app comes to the foreground.
     */
    public final void onAppForeground() {
        lastResumeTime = System.currentTimeMillis();
    }

    /**
     * Reports that the app was started, with the device info.
     */
    public final void sendStartApp() {
        HashMap<String, String> optfun = new HashMap<>();
        optfun.put("opt_type", "1");
        optfun.put("fun_info", "启动应用");
        optfun.put("interface_name", "m=statistics&a=setFunInfo");
        fillDeviceInfo(optfun);
        HashMap<String, String> map = new HashMap<>();
        map.put("optfun", WhistleUtils.gson.toJson(optfun));
        Type type = new TypeToken<DataObject<Object>>() {
        }.getType();
        // No callback is passed, so the launch report's reply is ignored.
        HttpDispatcher.dispatch(new HttpResponse2(400047,
                "m=statistics&a=setFunInfo", map, null, type, HttpRequest.HttpMethod.POST));
    }

    public final void onAppBackground(@Nullable final HttpCallback callback) {
        AppLogger.debug(TAG, " onAppBackground ");
        UsedTimeBean usedTimeBean = new UsedTimeBean();
        // Times are sent in whole seconds. For example, a resume at 1000500 ms and a background at
        // 1060900 ms give begin 1000, end 1060 and usedTime 60.
        usedTimeBean.beginTime = lastResumeTime / 1000;
        usedTimeBean.endTime = System.currentTimeMillis() / 1000;
        usedTimeBean.usedTime = usedTimeBean.endTime - usedTimeBean.beginTime;
        usedTimeHistory.add(usedTimeBean);
        String json = WhistleUtils.gson.toJson(usedTimeHistory);
        // The record is persisted before the upload, so it survives if the process dies before the
        // reply arrives.
        PreferenceUtils.putString(usedTimeKey, json);
        // Reset now, so a second background call without a foreground in between counts only the
        // time since this call.
        lastResumeTime = System.currentTimeMillis();

        if (application.cloudConfig != null
                && WhistleApplication.getInstance2().getCurrentUser() != UserBean.getDefaultUser()) {
            uploadUsedTime(json, new HttpCallback() {
                @Override
                public final void onResponse(HttpResponse2 response) {
                    DataObject data = (DataObject) response.data;
                    if (data == null || !data.isOk()) {
                        // clear fail
                    } else {
                        //clear success
                        usedTimeHistory.clear();
                        PreferenceUtils.putString(usedTimeKey, "[]");
                        // A new session starts from the moment the server confirms the upload.
                        lastResumeTime = System.currentTimeMillis();
                    }

                    // The caller's callback runs for both success and failure.
                    if (callback != null) {
                        callback.onResponse(response);
                    }
                }
            });
        } else if (callback != null) {
            // Nothing to upload to: the caller still goes on, with no response.
            callback.onResponse(null);
        }
    }

    public final void uploadUsedTime(String usedTimeJson, HttpCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        HashMap<String, String> optfun = new HashMap<>();
        optfun.put("opt_type", "3");
        optfun.put("fun_info", "使用时长");
        optfun.put("interface_name", "m=statistics&a=setFunInfo");
        // The history is already JSON, so it is nested as a string inside the optfun JSON.
        optfun.put("used_time", usedTimeJson);

        fillDeviceInfo(optfun);
        map.put("optfun", WhistleUtils.gson.toJson(optfun));

        Type type = new TypeToken<DataObject<Object>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(400047,
                "m=statistics&a=setFunInfo", map, wrapCallback(callback), type, HttpRequest.HttpMethod.POST));
    }

    public static void fillDeviceInfo(HashMap<String, String> map) {
        WhistleApplication whistleApplication = WhistleApplication.getInstance2();
        // Large and extra-large screen layouts count as tablets, because the size values are
        // ordered.
        boolean isIPAD = (whistleApplication.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;

        map.put("equipment_type", isIPAD ? "ipad" : "phone");
        map.put("os_version", android.os.Build.VERSION.RELEASE);
        map.put("phone_type", Build.MODEL);
        map.put("ip_addr", NetworkUtils.getWifiIpAddress());
        int networkType = NetworkUtils.getNetworkType2();
        map.put("network_type", NetworkUtils.getNetworkTypeName(networkType).toUpperCase());
        // The provider name is left out for network types -1 and -101.
        if (networkType != -1 && networkType != -101) {
            map.put("provider", SimUtils.getProviderName(whistleApplication));
        }

        UserBean user = whistleApplication.getCurrentUser();
        if (user != UserBean.getDefaultUser()) {
            // A student_number supplied by the caller is kept.
            if (!map.containsKey("student_number")) {
                map.put("student_number", user.getStudent_number());
            }
            map.put("name", user.getName());
            String orgName = "";
            String orgId = "";
            // Only the first organisation is reported. When there is none, the org fields are sent
            // as empty strings.
            if (!ListUtils.isEmpty(user.getOrg()) && user.getOrg().get(0) != null) {
                orgName = ((OrgInfoBean) user.getOrg().get(0)).getName();
                orgId = ((OrgInfoBean) user.getOrg().get(0)).getId();
            }
            map.put("org_name", orgName);
            map.put("org_id", orgId);
        }
    }

    public final HttpCallback wrapCallback(final HttpCallback callback) {
        return new HttpCallback() {
            @Override
            public final void onResponse(HttpResponse2 response) {
                // Parses the reply's data as JSON and looks for skey. When skey is present and
                // differs from the stored value, it is saved on the current user.
                if (response != null && response.data != null) {
                    try {
                        JSONObject object = new JSONObject(((DataObject) response.data).getData().toString());
                        String skey = JsonHelper.getString(object, "skey");

                        if (!TextUtils.isEmpty(skey)) {
                            UserBean user = application.getCurrentUser();

                            if (!skey.equals(user.getSkey())) {
                                user.setSkey(skey);
                                WhistleUtils.updateCurrentUser(user);
                            }
                        }
                    } catch (Exception e) {
                        // Parse failures, such as data that is not a JSON object, are printed, and
                        // the wrapped callback still runs.
                        e.printStackTrace();
                    }
                }
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        };
    }

    /**
     * Gson writes these private fields by reflection. Their names are therefore the keys the
     * server receives and the keys used when persisted JSON is read back.
     */
    private static class UsedTimeBean implements Serializable {
        private long beginTime;
        private long endTime;
        private long usedTime;
    }
}
