package com.prirarix.whistle.common.entity;

/**
 * Reply of checking a student number when resetting the password: whose account it is.
 */
public class CheckStudentNumberBean {

    /**
     * Null when the reply carries no user_info; check before reading the account.
     */
    private UserBean user_info;

    public UserBean getUser_info() {
        return user_info;
    }
}
