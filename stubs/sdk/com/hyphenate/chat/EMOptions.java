// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate.chat;

/**
 * Options the SDK is started with.
 */
public class EMOptions {
    private boolean autoLogin = true;

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public boolean getAutoLogin() {
        return autoLogin;
    }
}
