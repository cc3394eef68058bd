/*
 * Handles a page's request to share a title, link and image to the ShareSDK "WechatMoments"
 * platform. execute first checks that the com.tencent.mm package is installed. It then checks that
 * at least one of title, link or imgUrl is present. A non-file image is downloaded to a local path
 * first; any other value goes straight on. Both paths end in doShare, whose listener reports
 * completion, error or cancel through the command's result methods, so the page gets its answer
 * only after the download and share finish.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.common.utils.DownloadUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class OnMenuShareTimelineCommand extends BrowserCommand {
    public OnMenuShareTimelineCommand(BrowserProxy proxy, String methodName, String callbackName) {
        super(proxy, methodName, callbackName);
    }

    @Override
    public void execute(JSONObject params) {
        if (!WhistleUtils.isAppInstalled(proxy.getBrowser(), "com.tencent.mm")) {
            sendFailedResult("分享失败，没有安装微信");
            return;
        }

        final String title = JsonHelper.getString(params, "title");
        final String link = JsonHelper.getString(params, "link");
        final String imgUrl = JsonHelper.getString(params, "imgUrl");

        // When all three are empty, for example params with none of the keys, the command fails
        // before any download or share starts.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(link) && TextUtils.isEmpty(imgUrl)) {
            sendFailedResult("");
            return;
        }

        // Only images whose scheme is not FILE are downloaded. The local path that onSuccess
        // receives replaces the remote URL, so the share gets a local file either way.
        if (!TextUtils.isEmpty(imgUrl) && ImageDownloader.Scheme.ofUri(imgUrl) != ImageDownloader.Scheme.FILE) {
            DownloadUtils.download(imgUrl, WhistleUtils.getImageFilePath(imgUrl), new DownloadUtils.DownloadListener2() {
                @Override
                public void onStart(String s, String s1) {}

                @Override
                public void onProgress(int i) {}

                @Override
                public void onSuccess(String s) {
                    doShare(title, link, s);
                }

                @Override
                public void onFailed(String s) {
                    sendFailedResult("图片下载失败");
                }
            }, true);
        } else {
            // A missing imgUrl becomes an empty string, so doShare gets no null image from this
            // branch.
            doShare(title, link, imgUrl == null ? "" : imgUrl);
        }
    }

    private void doShare(String title, String link, String imgUrl) {
        // title is passed twice, as the title and in the text slot, so the shared card repeats it.
        // The last argument selects the platform.
        WhistleUtils.share(proxy.getBrowser(),
                title, link, title, imgUrl, null,
                new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                        proxy.getBrowser();
                        ToastUtils.show("");
                        sendSucceedResult(new JSONObject());
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        // Appending an empty string turns a null message into the text "null"
                        // rather than passing null on.
                        sendFailedResult(throwable.getMessage() + "");
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        sendFailedResult("分享失败，用户取消了该操作");
                    }
                }, "WechatMoments");
    }
}
