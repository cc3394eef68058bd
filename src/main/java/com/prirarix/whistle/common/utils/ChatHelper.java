package com.prirarix.whistle.common.utils;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.chat.EMOptions;

/**
 * Chat SDK set-up of the app: the SDK options, and whether the chat connection is up now.
 */
public final class ChatHelper {
    /**
     * Made when the class loads; every caller shares this one instance.
     */
    private static final ChatHelper instance = new ChatHelper();
    /**
     * False until the SDK first reports a connection; only ConnectionListener changes it.
     */
    public boolean connected;

    public static ChatHelper getInstance() {
        return instance;
    }

    /**
     * The chat login is made by the app (EaseLoginClickListener), not by the SDK on start.
     */
    public static EMOptions createOptions() {
        EMOptions options = new EMOptions();
        // With auto-login off, a start leaves chat logged out until the app logs in itself.
        options.setAutoLogin(false);
        return options;
    }

    /**
     * Keeps connected up to date.
     */
    public final class ConnectionListener implements EMConnectionListener {
        @Override
        public void onConnected() {
            connected = true;
        }

        @Override
        public void onDisconnected(int errorCode) {
            // Every error code counts as disconnected.
            connected = false;
        }
    }
}
