package com.prirarix.baselib.util;

import com.google.gson.Gson;

/**
 * The one Gson the Retrofit stack and the JSON request params share.
 */
public final class GsonUtils {
    private static final Gson gson = new Gson();

    private GsonUtils() {
    }

    public static Gson getGson() {
        return gson;
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
