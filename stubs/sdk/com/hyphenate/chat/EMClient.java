// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate.chat;

import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry point of the chat SDK. This stand-in keeps conversations and messages in memory; login,
 * groups and the relay of messages go to its IM server (see IMServer).
 */
public class EMClient {
    private static final String TAG = "EMClient";
    private static final EMClient instance = new EMClient();

    private EMOptions options = new EMOptions();
    private EMChatManager chatManager = new EMChatManager();
    private EMGroupManager groupManager = new EMGroupManager();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private boolean initialized;
    private boolean debugMode;
    private String currentUser;

    public static EMClient getInstance() {
        return instance;
    }

    /**
     * Starts the SDK with empty stores, so each start of the application begins afresh.
     */
    public synchronized void init(EMOptions options) {
        this.options = options;
        chatManager = new EMChatManager();
        groupManager = new EMGroupManager();
        connectionListeners.clear();
        currentUser = null;
        initialized = true;
    }

    public EMOptions getOptions() {
        return options;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    /**
     * Logs in at the IM server on a thread of its own and answers there, as the SDK does; the
     * user's groups are then fetched, and after the answer the messages kept for the user.
     */
    public void login(final String username, final String password, final EMCallBack callback) {
        if (!initialized) {
            callback.onError(1, "the SDK is not initialized");
            return;
        }
        if (TextUtils.isEmpty(username)) {
            callback.onError(101, "invalid user name");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("password", password == null ? "" : password);
                try {
                    IMServer.call("login", params);
                } catch (HyphenateException e) {
                    callback.onError(e.getErrorCode(), e.getMessage());
                    return;
                }
                currentUser = username;
                chatManager.bringBack(username);
                if (debugMode) {
                    EMLog.d(TAG, "logged in as " + username);
                }
                try {
                    groupManager.getJoinedGroupsFromServer();
                } catch (HyphenateException e) {
                    EMLog.d(TAG, "groups not loaded: " + e.getMessage());
                }
                callback.onSuccess();
                for (EMConnectionListener listener : connectionListeners) {
                    listener.onConnected();
                }
                try {
                    chatManager.receiveOfflineMessages(username);
                } catch (HyphenateException e) {
                    EMLog.d(TAG, "offline messages not fetched: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * unbindToken is ignored here, unlike the SDK, which also unbinds the device's push token when
     * it is true.
     */
    public void logout(boolean unbindToken) {
        if (debugMode) {
            EMLog.d(TAG, "logged out " + currentUser);
        }
        if (currentUser != null) {
            chatManager.putAway(currentUser);
        }
        currentUser = null;
        for (EMConnectionListener listener : connectionListeners) {
            listener.onDisconnected(0);
        }
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        logout(unbindToken);
        callback.onSuccess();
    }

    /**
     * Whether a user is logged in and is kept logged in by the auto-login option.
     */
    public boolean isLoggedInBefore() {
        // Always false right after init, because init clears the user; the SDK keeps a login
        // across starts of the application.
        return currentUser != null && options.getAutoLogin();
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }
}
