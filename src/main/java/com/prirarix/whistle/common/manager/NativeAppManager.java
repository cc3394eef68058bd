/*
 * Tracks app entries and their local install state, and sends collection and follow requests for
 * them. A package broadcast receiver strips the package name from the intent data and finds the
 * entry whose custom info carries that package. It then updates that entry's NativeAppStatus and
 * posts an AppStatusChange to the main thread. The collection, follow and AppStatusCallback paths
 * each hand the raw response to the caller's callback first, then notify every registered
 * AppStatusListener only when the response data reports OK. Listeners are held in a plain list
 * that addListener and removeListener edit.
 */
package com.prirarix.whistle.common.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.http.ObjectTypeToken12;
import com.prirarix.whistle.common.http.ObjectTypeToken49;
import com.prirarix.whistle.common.http.ObjectTypeToken90;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.DownloadUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAppManager {
    private static final String TAG = NativeAppManager.class.getSimpleName();
    /**
     * The package receiver searches this map by value, and its keys play no part in that match.
     */
    Map<String, AppBean> appBeans = new HashMap();
    List<AppStatusListener> listeners = new ArrayList();
    private Map<String, Integer> appIndexes = new HashMap();
    /**
     * Bound to the main looper, so each posted AppStatusChange runs on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            // Package broadcasts carry data such as "package:com.example.app", which becomes
            // "com.example.app" once the prefix is removed; empty data is ignored.
            String dataString = intent.getDataString();
            if (!TextUtils.isEmpty(dataString)) {
                if (dataString.startsWith("package:")) {
                    dataString = dataString.replace("package:", "");
                }
                dataString = dataString.intern();
                AppBean appBean = null;
                // The first entry whose custom info names this package wins, and entries without
                // custom info or a package name are skipped.
                for (String next : NativeAppManager.this.appBeans.keySet()) {
                    AppBean appBean2 = (AppBean) NativeAppManager.this.appBeans.get(next);
                    if (!(appBean2.getCustom_info() == null || appBean2.getCustom_info().getPackage_name() == null || !appBean2.getCustom_info().getPackage_name().equals(dataString))) {
                        appBean = appBean2;
                        break;
                    }
                }
                // A package that matches no tracked entry leaves all state untouched.
                if (appBean != null) {
                    String action = intent.getAction();
                    // The old status is captured before it is overwritten so the posted change can
                    // report both.
                    NativeAppStatus nativeAppStatus = appBean.nativeStatus;
                    if (action.equals("android.intent.action.PACKAGE_ADDED")) {
                        appBean.nativeStatus = NativeAppStatus.INSTALLED;
                        NativeAppManager.this.mainHandler.post(new AppStatusChange(appBean.getApp_id(), nativeAppStatus, appBean.nativeStatus, 0));
                        return;
                    } else if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
                        // On removal the entry drops back to DOWNLOADED when its downloaded file
                        // still exists, and to NONE otherwise.
                        if (NativeAppManager.isAppDownloaded(appBean)) {
                            appBean.nativeStatus = NativeAppStatus.DOWNLOADED;
                            NativeAppManager.this.mainHandler.post(new AppStatusChange(appBean.getApp_id(), nativeAppStatus, appBean.nativeStatus, 0));
                            return;
                        } else {
                            appBean.nativeStatus = NativeAppStatus.NONE;
                            NativeAppManager.this.mainHandler.post(new AppStatusChange(appBean.getApp_id(), nativeAppStatus, appBean.nativeStatus, 0));
                            return;
                        }
                    } else {
                        // Any other action changes nothing.
                        return;
                    }
                }
            }
        }
    };
    private Map<String, DownloadUtils.DownloadTask> downloadTasks = new HashMap();
    private WhistleApplication application;
    private PackageManager packageManager;

    /**
     * Records on the main thread that an app's install state changed.
     */
    private static final class AppStatusChange implements Runnable {
        /**
         * The values are copied at construction, so the runnable reports them as they were when
         * posted, even if the entry changes before it runs.
         */
        private final String appId;
        private final NativeAppStatus oldStatus;
        private final NativeAppStatus newStatus;
        private final int progress;

        AppStatusChange(String appId, NativeAppStatus oldStatus, NativeAppStatus newStatus, int progress) {
            this.appId = appId;
            this.oldStatus = oldStatus;
            this.newStatus = newStatus;
            this.progress = progress;
        }

        @Override
        public void run() {
            // Logs a line such as "42: DOWNLOADED -> INSTALLED (0)", and every post in this class
            // passes progress 0.
            AppLogger.debug(TAG, appId + ": " + oldStatus + " -> " + newStatus + " (" + progress + ")");
        }
    }

    /**
     * Local state of an app, and the package receiver moves entries between NONE, DOWNLOADED and
     * INSTALLED.
     */
    public enum NativeAppStatus {
        NONE,
        DOWNLOADING,
        DOWNLOADED,
        INSTALLED
    }

    /**
     * Each callback fires only after the matching request's response data reports OK, and after
     * the caller's own callback.
     */
    public interface AppStatusListener {
        void onFollowChanged(AppBean appBean, boolean followed);

        void onCollectionChanged(String appId, boolean collected);

        void onAppStatusChanged(String appId, boolean enabled);
    }

    public NativeAppManager(WhistleApplication whistleApplication) {
        this.application = whistleApplication;
        this.packageManager = whistleApplication.getPackageManager();
    }

    public final void addListener(AppStatusListener appStatusListener) {
        this.listeners.add(appStatusListener);
    }

    public final void removeListener(AppStatusListener appStatusListener) {
        this.listeners.remove(appStatusListener);
    }

    /**
     * The path is derived from the app's download URL; an empty path counts as not downloaded,
     * otherwise the file's existence decides.
     */
    public static boolean isAppDownloaded(AppBean appBean) {
        String path = WhistleUtils.getDownloadFilePath(appBean.getUrl());
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * The statistics event is counted before the request is sent, so it is recorded even when the
     * request fails.
     */
    public final void addCollection(final String appId, String label, final HttpCallback httpCallback) {
        StatisticsUtils.onCountEvent(this.application, "006", StatisticsUtils.buildAppParams(label));
        WhistleHttpApi instance = WhistleHttpApi.getInstance();
        HttpCallback callback = new HttpCallback() {
            public final void onResponse(HttpResponse2 httpResponse2) {
                // The caller's callback, when given, sees the response whether or not it reports
                // OK.
                if (httpCallback != null) {
                    httpCallback.onResponse(httpResponse2);
                }
                if (((DataObject) httpResponse2.data).isOk()) {
                    for (AppStatusListener listener : NativeAppManager.this.listeners) {
                        listener.onCollectionChanged(appId, true);
                    }
                }
            }
        };
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("app_id", appId);
        // The type token tells the dispatcher how to parse the response body into the data that is
        // cast to DataObject above.
        Type type = new ObjectTypeToken12().getType();
        // Request id, query string, app_id parameter, callback and parse type all go into one
        // HttpResponse2, which the dispatcher sends as a GET.
        HttpDispatcher.dispatch(new HttpResponse2(400003, "m=collection&a=add", hashMap, callback, type, HttpRequest.HttpMethod.GET));
    }

    /**
     * Mirrors addCollection with its own statistics event, request and type token, and listeners
     * are told collected is false.
     */
    public final void removeCollection(final String appId, String label, final HttpCallback httpCallback) {
        StatisticsUtils.onCountEvent(this.application, "007", StatisticsUtils.buildAppParams(label));
        WhistleHttpApi instance = WhistleHttpApi.getInstance();
        HttpCallback callback = new HttpCallback() {
            public final void onResponse(HttpResponse2 httpResponse2) {
                if (httpCallback != null) {
                    httpCallback.onResponse(httpResponse2);
                }
                if (((DataObject) httpResponse2.data).isOk()) {
                    for (AppStatusListener listener : NativeAppManager.this.listeners) {
                        listener.onCollectionChanged(appId, false);
                    }
                }
            }
        };
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("app_id", appId);
        Type type = new ObjectTypeToken49().getType();
        HttpDispatcher.dispatch(new HttpResponse2(400004, "m=collection&a=remove", hashMap, callback, type, HttpRequest.HttpMethod.GET));
    }

    public final void setFollowApp(final AppBean appBean, final Boolean follow, final HttpCallback httpCallback) {
        WhistleHttpApi instance = WhistleHttpApi.getInstance();
        String appId = appBean.getApp_id();
        // Unboxed before the request is built, so a null follow throws here and nothing is sent.
        boolean followed = follow.booleanValue();
        HttpCallback callback = new HttpCallback() {
            public final void onResponse(HttpResponse2 httpResponse2) {
                if (httpCallback != null) {
                    httpCallback.onResponse(httpResponse2);
                }
                if (((DataObject) httpResponse2.data).isOk()) {
                    for (AppStatusListener listener : NativeAppManager.this.listeners) {
                        // Listeners get the whole entry rather than just its id.
                        listener.onFollowChanged(appBean, follow.booleanValue());
                    }
                }
            }
        };
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("app_id", appId);
        // The follow flag travels as "1" to follow and "0" to unfollow.
        hashMap.put("type", String.valueOf(followed ? 1 : 0));
        Type type = new ObjectTypeToken90().getType();
        HttpDispatcher.dispatch(new HttpResponse2(100031, "m=app&a=setFollowApp", hashMap, callback, type, HttpRequest.HttpMethod.GET));
    }

    /**
     * Wraps a caller callback and, on success, tells every listener that the app setting for appId is
     * now on or off.
     */
    public static final class AppStatusCallback extends HttpCallback {
        /**
         * The listener list is read from this manager at response time, so listeners added after
         * construction are notified too.
         */
        final NativeAppManager manager;
        final HttpCallback callback;
        final String appId;
        final boolean status;

        public AppStatusCallback(NativeAppManager manager, HttpCallback callback, String appId, boolean status) {
            super();
            this.manager = manager;
            this.callback = callback;
            this.appId = appId;
            this.status = status;
        }

        @Override
        public final void onResponse(HttpResponse2 httpResponse2) {
            // Runs before the OK check, so the caller sees failures as well.
            if (callback != null) {
                callback.onResponse(httpResponse2);
            }
            // Listeners are told only when the response is OK.
            if (((DataObject) httpResponse2.data).isOk()) {
                // A listener must not add or remove listeners from inside this call, because the
                // list's iterator would throw ConcurrentModificationException.
                for (NativeAppManager.AppStatusListener listener : manager.listeners) {
                    listener.onAppStatusChanged(appId, status);
                }
            }
        }
    }
}
