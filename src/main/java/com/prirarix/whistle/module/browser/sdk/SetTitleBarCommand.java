/*
 * Restyles the browser's title bar and status bar from three optional page parameters: bgColor,
 * theme and statusBarColor. Colours are parsed on the calling thread, and each view change is
 * posted to the main handler so it runs on the UI thread. One success result is sent after all
 * three are handled, or one failure result for the first bad colour, checking bgColor before
 * statusBarColor.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.graphics.Color;

import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.module.browser.view.InnerBrowser;

import org.json.JSONObject;

public class SetTitleBarCommand extends BrowserCommand {
    public SetTitleBarCommand(BrowserProxy proxy, String command, String callbackId) {
        super(proxy, command, callbackId);
    }

    @Override
    public void execute(JSONObject params) {
        String bgColor = JsonHelper.getString(params, "bgColor"); // 标题背景色 (#2DC1CD or 0x2DC1CD)
        String theme = JsonHelper.getString(params, "theme");
        String statusBarColor = JsonHelper.getString(params, "statusBarColor"); // 状态栏背景颜色
        final InnerBrowser browser = proxy.getBrowser();
        if (bgColor != null) {
            try {
                // The 0x form is accepted by rewriting it, e.g. 0x2DC1CD becomes #2DC1CD. A string
                // that still fails to parse throws, the catch below handles it, and nothing is
                // posted for that colour.
                final int color = Color.parseColor(bgColor.replace("0x", "#"));
                application.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        browser.setTitleBg(color);
                    }
                });
            } catch (Exception e) {
                sendFailedResult("bgColor格式不正确");
                return;
            }
        }

        if (theme != null) {
            application.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    browser.setTitleTheme(theme);
                }
            });
        }

        if (statusBarColor != null) {
            try {
                final int statusColor = Color.parseColor(statusBarColor.replace("0x", "#"));
                application.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        browser.setStatusBarBg(statusColor);
                    }
                });
            } catch (Exception e) {
                // Returning here sends no success result, but the bgColor and theme changes posted
                // above are already queued and still apply.
                sendFailedResult("statusBarColor格式不正确");
                return;
            }
        }

        sendSucceedResult(new JSONObject());
    }
}
