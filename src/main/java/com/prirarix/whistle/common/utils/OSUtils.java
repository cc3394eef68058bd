/*
 * Identifies the device ROM family from system properties and checks a Huawei-specific capability.
 * getRomType probes EMUI, then MIUI, then Flyme property keys through SystemPropertiesProxy and
 * returns the first family whose probe finds any non-empty value, falling back to "other".
 * isHuaweiCompatible builds on that result by also reading the EMUI API level and the installed
 * com.huawei.hwid version code.
 */
package com.prirarix.whistle.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

public final class OSUtils {

    /**
     * Each constant carries the lowercase name string that getRomType returns and that callers
     * compare against.
     */
    public enum ROM_TYPE{
        MIUI ("miui"),
        FLYME ("flyme"),
        EMUI ("emui"),
        OTHER ("other");
        ROM_TYPE(String n){
            name = n;
        }
        String name;

        public final String getName(){
            return name;
        }
    };

    /**
     * Order matters: a device exposing both EMUI and MIUI properties is reported as "emui" because
     * that branch is checked first. A family counts as found if any one of its three properties is
     * non-empty, and properties that are missing read as "" through the default.
     */
    public static String getRomType(final Context context) {
        String MIUI = "", FLYME = "", EMUI = "";
        ROM_TYPE TYPE = ROM_TYPE.OTHER;
        String rs = MIUI;
        EMUI = SystemPropertiesProxy.getPropertyOrDefault(context, "ro.build.version.emui", "");
        String emuiApiLevel = SystemPropertiesProxy.getPropertyOrDefault(context, "ro.build.hw_emui_api_level", "");
        String hwSystemVersion = SystemPropertiesProxy.getPropertyOrDefault(context, "ro.confg.hw_systemversion", "");
        if (!TextUtils.isEmpty(EMUI)
                || !TextUtils.isEmpty(emuiApiLevel)
                || !TextUtils.isEmpty(hwSystemVersion)) {
            rs = ROM_TYPE.EMUI.getName();
        } else {
            MIUI = SystemPropertiesProxy.getPropertyOrDefault(context, "ro.miui.ui.version.code", "");
            String miuiVersionName = SystemPropertiesProxy.getPropertyOrDefault(context, "ro.miui.ui.version.name", "");
            String miuiStorage = SystemPropertiesProxy.getPropertyOrDefault(context, "ro.miui.internal.storage", "");
            if (!TextUtils.isEmpty(MIUI)
                    || !TextUtils.isEmpty(miuiVersionName)
                    || !TextUtils.isEmpty(miuiStorage)) {
                rs = ROM_TYPE.MIUI.getName();
            } else {
                FLYME = SystemPropertiesProxy.getPropertyOrDefault(context,"persist.sys.use.flyme.icon", "");
                String flymeSetupWizard = SystemPropertiesProxy.getPropertyOrDefault(context,"ro.meizu.setupwizard.flyme", "");
                String flymePublished = SystemPropertiesProxy.getPropertyOrDefault(context,"ro.flyme.published", "");
                if (!TextUtils.isEmpty(FLYME)
                        || !TextUtils.isEmpty(flymeSetupWizard)
                        || !TextUtils.isEmpty(flymePublished)) {
                    rs = ROM_TYPE.FLYME.getName();
                } else {
                    //基于系统属性的兼容
                    if(!TextUtils.isEmpty(SystemPropertiesProxy.getPropertyOrDefault(context, "ro.build.display.id","")))
                    {
                        String temp=SystemPropertiesProxy.getProperty(context,"ro.build.display.id");
                        if(!TextUtils.isEmpty(temp) && temp.contains("Flyme")) {
                            rs = ROM_TYPE.FLYME.getName();
                        }
                        else
                            rs = TYPE.getName();
                    }
                    else
                        rs = TYPE.getName();
                }
            }
        }
        return rs;
    }


    /**
     * 获取当前手机的Emui版本
     * @return emui 的API版本
     */
    public static int getEmuiApiLevel(Context context) {
        return SystemPropertiesProxy.getIntProperty(context, "ro.build.hw_emui_api_level");
    }

    /**
     * @return com.huawei.hwid 的版本号，未安装时为0
     */
    public static int getHuaweiIdVersionCode(Context context) {
        // Stays 0 when the package is missing, because NameNotFoundException is caught after its
        // stack trace is printed.
        int version = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
            if (info != null) {
                version = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static boolean isHuaweiCompatible(Context context) {
        boolean result = false;
        // The two further checks run only on EMUI. For example, API level 12 with hwid version
        // 20401301 passes, while 20401300 itself fails because the version test is strict.
        if (ROM_TYPE.EMUI.getName().equals(getRomType(context))) {
            int emuiLevel = getEmuiApiLevel(context);
            int hwidVersionCode = getHuaweiIdVersionCode(context);
            if (emuiLevel >= 12 && hwidVersionCode > 20401300) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A Xiaomi device whose ROM does not tell its MIUI properties, so getRomType misses it.
     */
    public static boolean isMiuiStyleRom(Context context) {
        // True for every device whose manufacturer is "xiaomi" in any letter case, whatever
        // getRomType reports.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
