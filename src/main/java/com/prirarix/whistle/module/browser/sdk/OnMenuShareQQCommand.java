/*
 * Shares a page-supplied title, description, link, image and music URL to QQ. execute first checks
 * that QQ is installed, then picks a path: nothing to share fails, a description alone goes out as
 * a plain-text send intent, no image uses the default share icon, and an image URL is downloaded
 * first. doShare configures the OnekeyShare dialog for QQ and reports completion, error or cancel
 * back to the page.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.common.utils.DownloadUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class OnMenuShareQQCommand extends BrowserCommand {

    public OnMenuShareQQCommand(BrowserProxy browserProxy, String actionId, String callBackId) {
        super(browserProxy, actionId, callBackId);
    }

    @Override
    public void execute(JSONObject arg) {

        if (!WhistleUtils.isAppInstalled(proxy.getBrowser(), "com.tencent.mobileqq")) {
            sendFailedResult("分享失败，没有安装QQ");
            return;
        }

        final String title = JsonHelper.getString(arg, "title");
        final String desc = JsonHelper.getString(arg, "desc");
        final String link = JsonHelper.getString(arg, "link");
        final String imgUrl = JsonHelper.getString(arg, "imgUrl");
        final String musicUrl = JsonHelper.getString(arg, "musicUrl");

        // musicUrl is not part of these checks, so a request carrying only musicUrl fails here;
        // the text-only branch is taken only when desc is the sole non-empty field of the four.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(desc)
                && TextUtils.isEmpty(link) && TextUtils.isEmpty(imgUrl)) {
            sendFailedResult("");
        } else if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(desc)
                && TextUtils.isEmpty(link) && TextUtils.isEmpty(imgUrl)) {
            // 特殊处理仅分享文本内容
            shareText2QQ(desc);
        } else if (TextUtils.isEmpty(imgUrl)) {
            // 无图片时用默认图标
            doShare(proxy.getBrowser(), title, link, desc, null, musicUrl);
        } else {
            // The image is saved under a path derived from its URL, and the share starts only
            // after the download succeeds; a failed download reports an image-download failure.
            DownloadUtils.download(imgUrl, WhistleUtils.getImageFilePath(imgUrl), new DownloadUtils.DownloadListener2() {
                @Override
                public void onStart(String url, String savename) {
                }

                @Override
                public void onProgress(int current) {
                }

                @Override
                public void onSuccess(String savename) {
                    doShare(proxy.getBrowser(), title, link, desc, savename, musicUrl);
                }

                @Override
                public void onFailed(String errMsg) {
                    sendFailedResult("图片下载失败");
                }
            }, true);
        }
    }

    /**
     * Sends desc as plain text straight to QQ's JumpActivity through a chooser; only a failure is
     * reported, and a successful start sends no result to the page.
     */
    public void shareText2QQ(String desc) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, desc);
        intent.setType("text/plain");
        try {
            intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            intent = Intent.createChooser(intent, "");
            if (intent != null) {
                proxy.getBrowser().startActivity(intent);
            }
        } catch (Exception e) {
            sendFailedResult(e.getClass().getSimpleName());
        }
    }

    private void doShare(final Context context, final String title, final String link, final String desc, final String imagePath, String musicUrl) {
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle(title);
        oks.setTitleUrl(link);
        oks.setText(desc);
        // A null imagePath, from the no-image branch, falls back to the default share icon.
        if (imagePath != null) {
            oks.setImagePath(imagePath);
        } else {
            oks.setImagePath(WhistleUtils.getDefaultShareIconPath());
        }
        // The link serves both as the title URL and as the content URL.
        oks.setUrl(link);

        // Only null leaves the music URL unset; an empty string still passes this check.
        if (musicUrl != null){
            oks.setMusicUrl(musicUrl);
        }

        oks.setTheme(OnekeyShareTheme.CLASSIC);
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                proxy.getBrowser();
                ToastUtils.show("");

                sendSucceedResult(new JSONObject());
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                // The failure text is the throwable's message, or "null" when it has none.
                sendFailedResult("" + throwable.getMessage());
            }

            @Override
            public void onCancel(Platform platform, int i) {
                // Cancelling tells the page that the user cancelled the share.
                sendFailedResult("分享失败，用户取消了该操作");
            }
        });
        // Targets the QQ platform by name before the share is shown.
        oks.setPlatform("QQ");
        oks.show(context);
    }
}
