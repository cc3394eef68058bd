/*
 * Turns a tap on one of four share buttons into a share call. onClick maps the button id to a
 * platform name and closes the window. It then takes the title and link from the notice given to
 * the constructor or, without one, from the app name and the version link in the cloud config. The
 * share result comes back as a toast, while a cancelled share shows nothing. bindViews must run on
 * the content before any of the four buttons reaches onClick.
 */
package com.prirarix.whistle.common.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

/**
 * Full-screen share panel over a blurred picture of the screen: WeChat, Moments, QQ and QZone
 * share a notice, or with no notice the app itself. The caller builds and shows the window and
 * calls bindViews on its content; any other tap on it closes it.
 */
public class SharePopupWindow extends PopupWindow implements View.OnClickListener {

    public final String tag = "SharePopupWindow";
    public final Activity activity;
    /**
     * Null selects sharing the app instead of a notice.
     */
    private final NoticeBean notice;
    public int statusBarHeight;
    public int screenWidth;
    public int screenHeight;
    public RelativeLayout contentLayout;
    public Bitmap screenCache;
    public Bitmap blurBitmap;

    public SharePopupWindow(Activity activity) {
        this(activity, null);
    }

    public SharePopupWindow(Activity activity, NoticeBean notice) {
        super(activity);
        this.activity = activity;
        this.notice = notice;
    }

    public void bindViews(View content) {
        content.findViewById(R.id.tv_wechat).setOnClickListener(this);
        content.findViewById(R.id.tv_wechat_moments).setOnClickListener(this);
        content.findViewById(R.id.tv_qq).setOnClickListener(this);
        content.findViewById(R.id.tv_qzone).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Nested conditionals map the four bound ids to platform names; any other view yields
        // null.
        String platform = id == R.id.tv_wechat ? "Wechat" : id == R.id.tv_wechat_moments ? "WechatMoments"
                : id == R.id.tv_qq ? "QQ" : id == R.id.tv_qzone ? "QZone" : null;
        // The window closes before the null check, so a tap on any other view using this listener
        // closes it without sharing.
        dismiss();
        if (platform == null) {
            return;
        }
        String appName = activity.getString(R.string.app_name);
        String title;
        String url;
        if (notice != null) {
            title = notice.getTitle();
            url = WhistleUtils.getNoticeShareUrl(notice.getMsg_id());
        } else {
            title = appName;
            url = WhistleApplication.getInstance2().cloudConfig.getApp_cfg().getVersion_url();
        }
        // The body text is share_text formatted with the app name; the app name is passed again
        // after a null argument, and the chosen platform name comes last.
        WhistleUtils.share(activity, title, url, activity.getString(R.string.share_text, appName), null, appName,
                new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                        ToastUtils.show(activity, R.string.share_succeed);
                    }

                    @Override
                    public void onError(Platform platform, int action, Throwable throwable) {
                        ToastUtils.show(activity, R.string.share_failed);
                    }

                    @Override
                    public void onCancel(Platform platform, int action) {
                    }
                }, platform);
    }
}
