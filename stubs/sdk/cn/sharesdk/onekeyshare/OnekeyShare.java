// Stand-in for the ShareSDK share SDK: written for this project, not the vendor's code.
package cn.sharesdk.onekeyshare;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

/**
 * One share: its content goes into params, and show hands it to the platform's client app as a
 * plain-text send; with no platform set the system lets the user choose the app.
 */
public class OnekeyShare {
    /** The action code the callbacks report for a share. */
    private static final int ACTION_SHARE = 9;
    private static final HashMap<String, String> CLIENTS = new HashMap<>();

    static {
        CLIENTS.put("Wechat", "com.tencent.mm");
        CLIENTS.put("WechatMoments", "com.tencent.mm");
        CLIENTS.put("QQ", "com.tencent.mobileqq");
        CLIENTS.put("QZone", "com.tencent.mobileqq");
    }

    public final HashMap<String, Object> params = new HashMap<>();
    private PlatformActionListener callback;

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImagePath(String imagePath) {
        params.put("imagePath", imagePath);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setMusicUrl(String musicUrl) {
        params.put("musicUrl", musicUrl);
    }

    public void setPlatform(String platform) {
        params.put("platform", platform);
    }

    /**
     * Ignored here; ShareSDK applies this theme to its share panel.
     */
    public void setTheme(OnekeyShareTheme theme) {
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, (String) params.get("title"))
                .putExtra(Intent.EXTRA_TEXT, params.get("text") + "\n" + params.get("url"))
                .setPackage(CLIENTS.get(params.get("platform")))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(send);
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError(null, ACTION_SHARE, e);
            }
            return;
        }
        if (callback != null) {
            // Success on launch, null platform; ShareSDK reports once the share ends.
            callback.onComplete(null, ACTION_SHARE, params);
        }
    }
}
