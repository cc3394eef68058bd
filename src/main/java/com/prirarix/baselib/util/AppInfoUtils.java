package com.prirarix.baselib.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's package name and version as the server wants them in every request.
 */
public final class AppInfoUtils {

    private AppInfoUtils() {
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
