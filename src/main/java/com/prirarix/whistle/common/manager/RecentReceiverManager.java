/*
 * Keeps up to ten recent receivers in memory and mirrors them to a pref whose key ends in the
 * logged-in user's student number. migrateLastSendList reloads the list for that user. It must run
 * after a user switch and before the list is read or added to; otherwise the entries and the key
 * belong to different users. addRecentReceiver puts the new receiver first, trims the list and
 * writes it back.
 */
package com.prirarix.whistle.common.manager;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.entity.ReceiverBean;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The receivers of the last notices the current user sent, newest first, kept per user in the
 * prefs.
 */
public class RecentReceiverManager {
    /**
     * Cap on the list; any entries past the tenth are dropped from the tail.
     */
    private static final int MAX_COUNT = 10;
    public WhistleApplication application;
    public List<ReceiverBean> receivers = new ArrayList<>();

    public RecentReceiverManager(WhistleApplication application) {
        this.application = application;
    }

    /**
     * Moves the list over to the user now logged in: called on every user switch.
     */
    public final void migrateLastSendList() {
        receivers.clear();
        // A missing or empty pref leaves the list empty after the clear.
        String json = PreferenceUtils.getString(prefKey(), null);
        if (!TextUtils.isEmpty(json)) {
            List<ReceiverBean> stored = WhistleUtils.gson.fromJson(json, new TypeToken<List<ReceiverBean>>() {
            }.getType());
            if (stored != null) {
                receivers.addAll(stored);
            }
        }
    }

    public final void addRecentReceiver(ReceiverBean receiver) {
        if (receiver == null) {
            return;
        }
        // Duplicates are not removed, so sending to the same receiver twice stores two entries.
        // For example, with ten stored, adding one makes eleven, and the loop drops the oldest.
        receivers.add(0, receiver);
        while (receivers.size() > MAX_COUNT) {
            receivers.remove(receivers.size() - 1);
        }
        PreferenceUtils.putString(prefKey(), WhistleUtils.gson.toJson(receivers));
    }

    public final boolean hasRecentContacts() {
        return !receivers.isEmpty();
    }

    private String prefKey() {
        return "recent_receivers_" + application.getStudentNumber();
    }
}
