// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.controller;

import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.model.EaseNotifier;

/**
 * Entry point of the chat UI kit: starts the SDK and holds the providers through which the
 * application supplies user names and notification settings.
 */
public class EaseUI {
    private static EaseUI instance;

    private Context appContext;
    private EaseNotifier notifier;
    private EaseUserProfileProvider userProvider;
    private EaseSettingsProvider settingsProvider;

    private EaseUI() {
    }

    public static synchronized EaseUI getInstance() {
        if (instance == null) {
            instance = new EaseUI();
        }
        return instance;
    }

    /**
     * Each call starts the SDK again with empty stores, whereas the kit's init does nothing after
     * its first run.
     */
    public synchronized void init(Context context, EMOptions options) {
        appContext = context.getApplicationContext();
        EMClient.getInstance().init(options);
        notifier = new EaseNotifier(appContext);
    }

    public Context getContext() {
        return appContext;
    }

    /**
     * @return the notifier, or null before {@link #init}
     */
    public EaseNotifier getNotifier() {
        return notifier;
    }

    public void setUserProfileProvider(EaseUserProfileProvider userProvider) {
        this.userProvider = userProvider;
    }

    public EaseUserProfileProvider getUserProfileProvider() {
        return userProvider;
    }

    public void setSettingsProvider(EaseSettingsProvider settingsProvider) {
        this.settingsProvider = settingsProvider;
    }

    public EaseSettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    /**
     * Supplies the names users are shown by.
     */
    public interface EaseUserProfileProvider {

        /**
         * @return the nick of the user, or null when unknown
         */
        String getUserNick(String username);
    }

    /**
     * Supplies whether and how a new message is notified.
     */
    public interface EaseSettingsProvider {

        boolean isMsgNotifyAllowed(EMMessage message);

        boolean isMsgSoundAllowed(EMMessage message);

        boolean isMsgVibrateAllowed(EMMessage message);
    }
}
