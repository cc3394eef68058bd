/*
 * Downloads an image named by the page into a temporary file, copies it into the DCIM folder, asks
 * the media scanner to index the copy, and answers the page with the copy's file-schema path as
 * localId. execute picks the temp name and the progress flag, and the anonymous DownloadUtils
 * listener drives the browser's shared progress bar and sends one success or failure result.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.view.View;
import android.widget.ProgressBar;

import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.common.utils.DownloadUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.io.File;
import java.util.Random;

import org.json.JSONObject;

public class DownloadImageCommand extends BrowserCommand {

    private static final String KEY_IMAGE_URL = "imageUrl";
    private static final String KEY_IS_SHOW_PROGRESS_TIPS = "isShowProgressTips";  // 是否显示下载进度, 0 -- 不显示; 1 -- 显示

    public DownloadImageCommand(BrowserProxy browserProxy, String actionId, String callBackId) {
        super(browserProxy, actionId, callBackId);
    }

    /**
     * Builds a name from the current time plus a random int and keeps the text after the last dot
     * as the extension; for ".../cat.jpeg" the tail ".jpeg" is five characters, so ".png" is used
     * instead, ".jpg" is kept as is, and a URL with no dot gets no extension.
     */
    private String generateFileName(String str) {
        int index = str.lastIndexOf(".");
        String extension = "";

        if (index >= 0) extension = str.substring(index);
        //后缀名超过4位，就不是后缀名
        if (index != -1 && (extension.contains("\\/") || extension.length() > 4)) {
            extension = ".png";
        }
        return String.valueOf(System.currentTimeMillis() + new Random().nextInt()) + extension;
    }

    @Override
    public void execute(JSONObject params) {
        final String imageUrl = JsonHelper.getString(params, KEY_IMAGE_URL);
        // A missing flag counts as 1, so progress is shown unless the page passes 0.
        boolean isShowProgress = (JsonHelper.getInt(params, KEY_IS_SHOW_PROGRESS_TIPS, 1) == 1);  // 默认显示进度条

        final String downloadPath = WhistleUtils.getTempPath() + File.separator + generateFileName(imageUrl);

        final ProgressBar progressBar = proxy.getBrowser().getProgressBar();
        DownloadUtils.download(imageUrl, downloadPath, new DownloadUtils.DownloadListener2() {
            @Override
            public void onStart(String url, String savename) {
                if (isShowProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                }
            }

            @Override
            public void onProgress(int current) {
                if (isShowProgress) {
                    progressBar.setProgress(current);
                }
            }

            @Override
            public void onSuccess(String savename) {
                // generateFileName is called a second time, so the DCIM copy gets a fresh name
                // that differs from the temp file's name.
                String filename = generateFileName(imageUrl);
                String finalPath = WhistleUtils.getDcimPath() + File.separator + filename;

                File file = new File(savename);
                WhistleUtils.copyFile(file, finalPath);
                // Scanning the copy makes the image visible to gallery apps through the media
                // store.
                WhistleUtils.scanMediaFile(application, new File(finalPath));

                JSONObject result = new JSONObject();
                JsonHelper.putObject(result, "localId", BrowserProxy.wrapFileSchema(finalPath));
                sendSucceedResult(result);

                // The bar is hidden here and in onFailed even when progress display was turned
                // off.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailed(String errMsg) {
                sendFailedResult(errMsg);
                progressBar.setVisibility(View.GONE);
            }
        }, true);
    }
}
