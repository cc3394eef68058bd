/*
 * Holds app-wide state as a singleton reached through getInstance, which stays null until onCreate
 * has run. onCreate publishes the instance, starts ARouter, registers the icon font with Iconics,
 * and in the main process only creates a background HandlerThread plus a main-thread Handler. The
 * HTTP layer reads the base URL, student number, domain check and the overridable session, school,
 * verify and identity getters on every request.
 */
package com.prirarix.baselib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.mikepenz.iconics.Iconics;
import com.prirarix.baselib.widget.WhistleIconFont;

/**
 * Application基类
 */
public class BaseApplication extends MultiDexApplication {
    /**
     * Assigned in onCreate; callers that run before it see null.
     */
    private static BaseApplication instance;
    protected String baseUrl;
    protected String studentNumber = "";
    protected boolean debugMode = false;
    public Activity topActivity;
    /**
     * Both handlers stay null in any secondary process, because onCreate only creates them when
     * isMainProcess is true.
     */
    protected Handler workHandler;
    protected Handler mainHandler;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the library initialisation calls, so code they trigger can already reach
        // getInstance.
        instance = this;
        /*==========初始化ARouter========*/
        ARouter.init(this);
        /*=====初始化IconFont========*/
        Iconics.init(getApplicationContext());
        Iconics.registerFont(new WhistleIconFont());
        /*===========处理全局异步线程==============*/
        if (isMainProcess()) {
            // A single Looper thread serialises all posted background work; it is started before
            // getLooper is called, so the looper is ready.
            HandlerThread workThread = new HandlerThread("global_worker_thread");
            workThread.start();
            workHandler = new Handler(workThread.getLooper());
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    public final Handler getWorkHandler() {
        return workHandler;
    }

    public final Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Relies on the Android convention that a component run in a secondary process is named with a
     * colon, e.g. "pkg:push" gives false and "pkg" gives true.
     */
    public final boolean isMainProcess() {
        return !getProcessName(this).contains(":");
    }

    public final boolean isDebugMode() {
        return debugMode;
    }

    public final void setDebugMode(boolean value) {
        this.debugMode = value;
    }

    /**
     * Finds this process's name by matching its pid against the running-process list from
     * ActivityManager.
     */
    public String getProcessName(Context context) {

        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo runningAppProcess : am.getRunningAppProcesses()) {
            if (runningAppProcess.pid == pid) {
                return runningAppProcess.processName;
            }
        }

        // Reached only when no entry has this pid.
        return null;
    }

    /**
     * 检查是否设置了域名
     *
     * @return true表示有客户设置域名
     */
    public final boolean hasConfigDomain() {
        // Stays false when the package lookup throws NameNotFoundException.
        boolean domain = false;
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            // True only when the manifest meta-data holds a non-empty CONFIG_DOMAIN string.
            domain = !TextUtils.isEmpty(bundle.getString("CONFIG_DOMAIN"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return domain;
    }

    /**
     * Base defaults: with an empty verify code RequestInterceptor adds no verify parameter, and
     * with isIdentityExempt false it adds identity.
     */
    public String getSessionId() {
        return "";
    }

    public String getSchool() {
        return "";
    }

    public String getVerifyCode() {
        return "";
    }

    public String getIdentity() {
        return "";
    }

    public boolean isIdentityExempt() {
        return false;
    }

    /**
     * RetrofitHelper cuts this value after its last '/' to form the Retrofit base URL.
     */
    public final String getBaseUrl() {
        return baseUrl;
    }


    public String getStudentNumber() {
        return studentNumber;
    }
}
