// Stand-in for the UTDID device id SDK: written for this project, not the vendor's code.
package com.ta.utdid2.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device id: made at random on first use and kept in prefs, so it stays the same for as long
 * as the app is installed.
 */
public class UTDevice {

    public static synchronized String getUtdid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("utdid", Context.MODE_PRIVATE);
        String utdid = prefs.getString("utdid", null);
        if (utdid == null) {
            utdid = UUID.randomUUID().toString();
            prefs.edit().putString("utdid", utdid).apply();
        }
        return utdid;
    }
}
