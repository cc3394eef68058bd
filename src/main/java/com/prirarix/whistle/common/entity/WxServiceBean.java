package com.prirarix.whistle.common.entity;

/**
 * The school's WeChat service account: its name, QR code, whether the code is shown and whether
 * the user has bound it (is_bind 1).
 */
public class WxServiceBean {

    private String name;
    private String qrcode;
    private boolean code_display;
    /**
     * Kept as the server's int; only 1 reads as bound.
     */
    private int is_bind;

    public String getName() {
        return name;
    }

    public String getQrcode() {
        return qrcode;
    }

    public boolean isCode_display() {
        return code_display;
    }

    /**
     * Any other value, 0 included, reads as not bound.
     */
    public boolean hasBind() {
        return is_bind == 1;
    }
}
