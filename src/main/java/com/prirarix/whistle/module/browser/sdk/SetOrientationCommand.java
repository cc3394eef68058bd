/*
 * Handles a page request to rotate the browser screen. It reads an integer toOrientation code,
 * maps it to an ActivityInfo orientation constant, and applies that constant to the hosting
 * browser activity.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.content.pm.ActivityInfo;

import com.prirarix.baselib.util.JsonHelper;

import org.json.JSONObject;

public class SetOrientationCommand extends BrowserCommand {

    /**
     * These are the codes the page sends in toOrientation; execute maps each one to a single
     * ActivityInfo constant.
     */
    public static final int SCREEN_PORTRAIT = 1;
    public static final int SCREEN_LANDSCAPE_RIGHT = 2;//向右水平横屏
    public static final int SCREEN_LANDSCAPE_LEFT = 3;//向左水平横屏
    public static final int SCREEN_SENSOR = 4;//自动

    public SetOrientationCommand(BrowserProxy proxy, String command, String callbackId) {
        super(proxy, command, callbackId);
    }

    @Override
    public void execute(JSONObject params) {
        int toOrientation = JsonHelper.getInt(params, "toOrientation", 0);
        // Landscape is the fallback, so SCREEN_LANDSCAPE_RIGHT, a missing key (read as 0) and an
        // unknown code such as 7 all end up as plain landscape.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        switch (toOrientation) {
            case SCREEN_PORTRAIT:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case SCREEN_LANDSCAPE_RIGHT: // 水平方向,向前手机右边转
                break;
            case SCREEN_LANDSCAPE_LEFT: // 水平方向,向右手机左边转
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case SCREEN_SENSOR:
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                break;
        }

        proxy.getBrowser().setRequestedOrientation(orientation);
    }
}
