package com.prirarix.whistle.common.manager;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.db.PreferenceUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The red dot of the app center: apps collected beyond the 11 shown on the main page are
 * remembered as new until the user opens the app center.
 */
public class NewAppManager {
    public WhistleApplication application;
    /**
     * The number of collected apps, as last reported by the server and counted since.
     */
    public int collectCount;
    public Set<String> newAppIds;

    public NewAppManager(WhistleApplication application) {
        this.application = application;
        // The set is read from prefs once. Changes to it last past a restart only after
        // saveNewApps.
        newAppIds = PreferenceUtils.getStringSet("new_app_ids", new HashSet<String>());
    }

    public final void saveNewApps() {
        PreferenceUtils.putStringSet("new_app_ids", newAppIds);
    }

    public final boolean hasNewApps() {
        // Read from prefs on each call and kept apart from newAppIds, so it can be true while the
        // set is empty.
        return PreferenceUtils.getBoolean("has_new_app", false);
    }

    /**
     * Tells the main page to redraw the red dot.
     */
    public final void setHasNewApp(boolean hasNewApp) {
        // Stored before the broadcast, so receivers that read the flag see the new value.
        PreferenceUtils.putBoolean("has_new_app", hasNewApp);
        BroadcastUtils.sendBroadcast("RED_DOT_STATE_CHANGED");
    }

    public final void clearNewApps() {
        // The set is emptied and saved before the flag is cleared, so the red dot never goes off
        // while old ids are still stored.
        newAppIds.clear();
        saveNewApps();
        setHasNewApp(false);
    }
}
