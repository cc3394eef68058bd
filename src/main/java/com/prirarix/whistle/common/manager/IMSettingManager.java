/*
 * Keeps the user's notification and display settings in public fields read from PreferenceUtils,
 * and defines the ThemeSelect lookup. The sound, vibrate and headphone getters reload every field
 * before answering. isGroupRejected reads whatever the last load left in rejectedGroups.
 * setHeadPhoneModel writes the new value through, broadcasts the change and can show a toast.
 */
package com.prirarix.whistle.common.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.db.PreferenceUtils;

import java.util.HashSet;
import java.util.Set;

public final class IMSettingManager {
    private SharedPreferences preferences;
    private Context context;
    public boolean soundEnabled;
    public boolean vibrateEnabled;
    private boolean headPhoneModel;
    public int themeIndex;
    public Set<String> rejectedGroups;

    public final void loadSettings() {
        this.soundEnabled = PreferenceUtils.getBoolean("sound", true);
        this.vibrateEnabled = PreferenceUtils.getBoolean("vibrate", true);
        this.headPhoneModel = PreferenceUtils.getBoolean("head_phone_model", true);
        // The fallback is a drawable resource id rather than a small position number.
        this.themeIndex = PreferenceUtils.getInt("themeIndex", R.drawable.top_bar_bg_1);
        this.rejectedGroups = PreferenceUtils.getStringSet("rejectGroup", new HashSet<String>());
    }

    /**
     * Nothing is read here, so the fields keep their Java defaults until loadSettings runs, and
     * rejectedGroups stays null until then.
     */
    public IMSettingManager(Context context) {
        this.preferences = null;
        this.context = context;
    }

    /**
     * Reloads everything before answering, so the value follows whichever user is current
     * instead of a cached one.
     */
    public final boolean isSoundEnabled() {
        loadSettings();
        return soundEnabled;
    }

    public final boolean isHeadPhoneModel() {
        loadSettings();
        return headPhoneModel;
    }

    public final boolean isVibrateEnabled() {
        loadSettings();
        return vibrateEnabled;
    }

    /**
     * Does not reload, so loadSettings must have run first, directly or through one of the
     * is-getters, or rejectedGroups is still null.
     */
    public final boolean isGroupRejected(String groupId) {
        return this.rejectedGroups.contains(groupId);
    }

    public final void setHeadPhoneModel(boolean enabled, boolean showToast) {
        this.headPhoneModel = enabled;
        // Persisting keeps the new mode through the next loadSettings call, which would otherwise
        // reset the field from storage.
        PreferenceUtils.putBoolean("head_phone_model", this.headPhoneModel);
        // The broadcast lets other parts of the app react to the playback mode change.
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_voice_play_model_changed");
        if (showToast) {
            ToastUtils.show(this.context, enabled ? R.string.has_changed_head_phone_model : R.string.has_changed_speaker_phone_model);
        }
    }

    /**
     * Each theme carries a lookup tag, two drawable ids and a position, and every lookup falls
     * back to defaultTheme when nothing matches.
     */
    public enum ThemeSelect {
        Blue("blue", R.drawable.top_bar_bg_blue, R.drawable.top_bar_bg_blue, 0),
        Red("red", R.drawable.top_bar_bg_red, R.drawable.top_bar_bg_red, 1),
        Green("green", R.drawable.top_bar_bg_green, R.drawable.top_bar_bg_green, 2);
        
        private static ThemeSelect defaultTheme = Blue;
        String tag;
        public int index;
        public int mainPageThemeSrcId;
        public int themeSrcId;

        private ThemeSelect(String tag, int themeSrcId, int mainPageThemeSrcId, int index) {
            this.tag = tag;
            this.themeSrcId = themeSrcId;
            this.index = index;
            this.mainPageThemeSrcId = mainPageThemeSrcId;
        }

        public static ThemeSelect createByTag(String tag) {
            // Linear scan over the three constants: "red" gives Red, while "purple" or null gives
            // Blue, because equals on null is false.
            for (ThemeSelect themeSelect : values()) {
                if (themeSelect.tag.equals(tag)) {
                    return themeSelect;
                }
            }
            return defaultTheme;
        }

        public static ThemeSelect createByTagSrcId(int srcId) {
            for (ThemeSelect themeSelect : values()) {
                if (themeSelect.themeSrcId == srcId) {
                    return themeSelect;
                }
            }
            return defaultTheme;
        }

        /**
         * Matches the index field, not the ordinal: 2 gives Green and 5 gives Blue.
         */
        public static ThemeSelect createByIndex(int index) {
            for (ThemeSelect themeSelect : values()) {
                if (themeSelect.index == index) {
                    return themeSelect;
                }
            }
            return defaultTheme;
        }
    }
}
