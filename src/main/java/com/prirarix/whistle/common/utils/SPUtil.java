package com.prirarix.whistle.common.utils;

import android.content.Context;

/**
 * Named preference files of the app.
 */
public final class SPUtil {
    /**
     * The file that keeps the ids of the apps not yet seen by the user.
     */
    public static final String SP_NEW_APP_AID_SET = "sp_new_app_aid_set";

    private SPUtil() {
    }

    /**
     * Empties the preference file of that name.
     */
    public static void clearSpByName(Context context, String name) {
        // clear() wipes every key; apply() changes memory at once and writes to disk later.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
