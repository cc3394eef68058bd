package com.prirarix.whistle.module.my_card;

/**
 * The time-limited string the server issues for the campus card's QR code: short_url is appended
 * to the configured QR url, and stops resolving to the user at expire_time (seconds).
 */
public class QRCodeBean {
    /**
     * Appended after the last "/" of the configured QR url.
     */
    private String short_url;
    private long expire_time;

    public String getShort_url() {
        return short_url;
    }
}
