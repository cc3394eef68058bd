package com.prirarix.whistle.common.entity;

/**
 * Reply of setAppPV: whether the school turns the user away from the app (e.g. outside the
 * allowed networks), with the notice to show.
 */
public class AppPVBean {

    /** 1 when the notice must be shown */
    private int is_alert;
    private String notice;

    public boolean needShowAlert() {
        // Only 1 shows the alert; a missing field reads as 0, so no alert.
        return is_alert == 1;
    }

    public String getNotice() {
        return notice;
    }
}
