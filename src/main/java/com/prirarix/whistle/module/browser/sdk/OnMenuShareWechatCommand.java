/*
 * Shares a title, description, link and image to the ShareSDK "Wechat" platform through
 * OnekeyShare, optionally as a music or video message. execute checks that the com.tencent.mm
 * package is installed and validates the parameters. It resolves the image, downloading remote
 * URLs first, and uses type to pick whether dataUrl goes to musicUrl or vedioUrl. doShare then
 * configures an OnekeyShare, using isText to decide whether a default icon is added, and shows it.
 * Its callback reports success, error or cancel, so the page gets a result only after the user
 * finishes or abandons the share.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.common.utils.DownloadUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class OnMenuShareWechatCommand extends BrowserCommand {
    public OnMenuShareWechatCommand(BrowserProxy proxy, String methodName, String callbackName) {
        super(proxy, methodName, callbackName);
    }

    @Override
    public void execute(JSONObject params) {
        if (!WhistleUtils.isAppInstalled(proxy.getBrowser(), "com.tencent.mm")) {
            sendFailedResult("分享失败，没有安装微信");
            return;
        }

        final String title = JsonHelper.getString(params, "title");
        final String desc = JsonHelper.getString(params, "desc");
        final String link = JsonHelper.getString(params, "link");
        final String imgUrl = JsonHelper.getString(params, "imgUrl");
        final String type = JsonHelper.getString(params, "type");
        final String dataUrl = JsonHelper.getString(params, "dataUrl");

        // The command fails only when all six keys are empty. Any single value, even just type,
        // lets execution continue.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(link) && TextUtils.isEmpty(imgUrl) &&
                TextUtils.isEmpty(desc) && TextUtils.isEmpty(type) && TextUtils.isEmpty(dataUrl)) {
            sendFailedResult("");
            return;
        }

        // type is compared ignoring case, so "Music" or "VIDEO" also require dataUrl. Any other
        // type passes without it.
        if ("music".equalsIgnoreCase(type) || "video".equalsIgnoreCase(type)) {
            if (TextUtils.isEmpty(dataUrl)) {
                sendFailedResult("music 和 video 类型，缺少dataUrl参数");
                return;
            }
        }

        // A remote image is downloaded and its local path replaces imgUrl. An empty or FILE-scheme
        // imgUrl goes straight to doShare unchanged.
        if (!TextUtils.isEmpty(imgUrl) && ImageDownloader.Scheme.ofUri(imgUrl) != ImageDownloader.Scheme.FILE) {
            DownloadUtils.download(imgUrl, WhistleUtils.getImageFilePath(imgUrl), new DownloadUtils.DownloadListener2() {
                @Override
                public void onStart(String s, String s1) {}

                @Override
                public void onProgress(int i) {}

                @Override
                public void onSuccess(String s) {
                    // dataUrl goes in the musicUrl slot for music and the vedioUrl slot for video.
                    // It is dropped for any other type.
                    if ("music".equalsIgnoreCase(type)) {
                        doShare(proxy.getBrowser(), title, link, desc, s, dataUrl, null);
                    } else if ("video".equalsIgnoreCase(type)) {
                        doShare(proxy.getBrowser(), title, link, desc, s, null, dataUrl);
                    } else {
                        doShare(proxy.getBrowser(), title, link, desc, s, null, null);
                    }
                }

                @Override
                public void onFailed(String s) {
                    sendFailedResult("图片下载失败");
                }
            }, true);
        } else {
            // This is the same type branching as the download path, but it passes the original
            // imgUrl value rather than a downloaded path.
            if ("music".equalsIgnoreCase(type)) {
                doShare(proxy.getBrowser(), title, link, desc, imgUrl, dataUrl, null);
            } else if ("video".equalsIgnoreCase(type)) {
                doShare(proxy.getBrowser(), title, link, desc, imgUrl, null, dataUrl);
            } else {
                doShare(proxy.getBrowser(), title, link, desc, imgUrl, null, null);
            }
        }
    }

    /**
     * True only for a description-only share: desc is set and every other field is empty. For
     * example, desc "hi" with everything else empty gives true, so doShare adds no default icon.
     */
    private boolean isText(String title, String link, String imgUrl, String desc, String musicUrl, String vedioUrl) {
        return !TextUtils.isEmpty(desc) && TextUtils.isEmpty(title) && TextUtils.isEmpty(link) && TextUtils.isEmpty(imgUrl) && TextUtils.isEmpty(musicUrl) && TextUtils.isEmpty(vedioUrl);
    }

    private void doShare(Context context, String title, String link, String desc, String imgUrl, String musicUrl, String vedioUrl) {
        OnekeyShare oks = new OnekeyShare();
        // 标题
        oks.setTitle(title);
        // 分享文本
        oks.setText(desc);
        // 图片路径，纯文本分享时不设置
        if (imgUrl != null) {
            // Any non-null imgUrl is set, even an empty one. Only a null value reaches the isText
            // check below.
            oks.setImagePath(imgUrl);
        } else if (!isText(title, link, imgUrl, desc, musicUrl, vedioUrl)) {
            // Any share that is not plain text, such as a link with no image, gets the default
            // share icon so the card still has a picture.
            oks.setImagePath(WhistleUtils.getDefaultShareIconPath());
        }

        oks.setUrl(link);

        if (musicUrl != null) {
            oks.setMusicUrl(musicUrl);
            // shareType is written straight into the OnekeyShare params map. execute never passes
            // both musicUrl and vedioUrl, so only one of the values 5 or 6 is ever written.
            oks.params.put("shareType", 5); //5-音乐消息
        }

        if (vedioUrl != null) {
            // The video address goes into params under the "url" key directly rather than through
            // a setter.
            oks.params.put("url", vedioUrl);
            oks.params.put("shareType", 6); //6-视频消息
        }

        oks.setTheme(OnekeyShareTheme.CLASSIC);

        // 设置分享回调
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                proxy.getBrowser();
                ToastUtils.show("");
                sendSucceedResult(new JSONObject());
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                sendFailedResult(throwable.getMessage() + "");
            }

            @Override
            public void onCancel(Platform platform, int i) {
                sendFailedResult("分享失败，用户取消了该操作");
            }
        });
        // 设置平台
        oks.setPlatform("Wechat");
        // 启动分享
        oks.show(context);
    }
}
