/*
 * Reads Android system properties by loading android.os.SystemProperties through the caller's
 * class loader and calling its get or getInt methods by reflection. Each getter swallows failures
 * and returns a fallback: "" for getProperty, the caller's default for getPropertyOrDefault and -1
 * for getIntProperty.
 */
package com.prirarix.whistle.common.utils;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

final public class SystemPropertiesProxy {

    public static String getProperty(Context context, String key) {
        String ret = "";
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            // The Class object is passed as the receiver, which invoke ignores because the method
            // is static.
            ret = (String) get.invoke(SystemProperties, new String(key));
        } catch (IllegalArgumentException iAE) {
            // Logged, then the value is reset to ""; any other exception leaves ret at its initial
            // "".
            Log.w("SystemPropertiesProxy", "key超过32个字符");
            ret = "";
        } catch (Exception e) {
        }
        return ret;
    }

    public static String getPropertyOrDefault(Context context, String key, String defValue) {
        String ret = defValue;
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class, String.class);
            ret = (String) get.invoke(SystemProperties, new String(key), new String(defValue));
        } catch (IllegalArgumentException iAE) {
            Log.w("SystemPropertiesProxy", "key超过32个字符");
        } catch (Exception e) {
        }
        return ret;
    }

    public static Integer getIntProperty(final Context context, String key) {
        Integer ret = -1;
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("getInt", String.class, int.class);
            // -1 is both getInt's default and the result on any failure, so callers cannot tell an
            // absent property from a failed lookup.
            ret = (Integer) get.invoke(SystemProperties, new String(key), new Integer(-1));
        } catch (IllegalArgumentException iAE) {
            Log.w("SystemPropertiesProxy", "key超过32个字符");
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }
}
