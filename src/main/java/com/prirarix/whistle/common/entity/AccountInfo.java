package com.prirarix.whistle.common.entity;

/**
 * An account stored on the device for the login screen.
 */
public class AccountInfo {
    public String username;
    public String password;
    public boolean autoLogin;
    public UserBean myInfo;
}
