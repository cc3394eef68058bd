// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate;

/**
 * Listener for the connection to the chat server: connected on login, disconnected on logout.
 */
public interface EMConnectionListener {

    void onConnected();

    /**
     * @param errorCode 0 when the user logged out
     */
    void onDisconnected(int errorCode);
}
