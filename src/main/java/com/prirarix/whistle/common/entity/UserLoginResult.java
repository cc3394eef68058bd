package com.prirarix.whistle.common.entity;

/**
 * Reply of the login: the signed-in user, or, when a captcha is needed, its Base64 image.
 */
public class UserLoginResult {

    /**
     * Field names follow the reply's keys, underscore included.
     */
    private UserBean my_info;
    /**
     * Base64 captcha image, set only when the server asks for a captcha.
     */
    private String image;

    public UserBean getMy_info() {
        return my_info;
    }

    public String getImage() {
        return image;
    }
}
