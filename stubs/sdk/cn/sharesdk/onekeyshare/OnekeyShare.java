// Stand-in for the ShareSDK share SDK: written for this project, not the vendor's code.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

/**
 * One share: its content goes into params, and show hands it to the platform. The stand-in has
 * no platform client to hand it to, so every share ends as cancelled.
 */
public class OnekeyShare {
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

    public void setTheme(OnekeyShareTheme theme) {
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        if (callback != null) {
            callback.onCancel(null, 0);
        }
    }
}
