package com.prirarix.whistle.common.entity;

/**
 * Reply of checkVerifyImageCode: a fresh captcha as a Base64 image.
 */
public class CheckVerifyCodeResult {

    /**
     * Base64 text, not a URL; decode it to bytes before showing the picture.
     */
    private String image;

    public String getImage() {
        return image;
    }
}
