/*
 * Responds when the welcome background finishes loading. It logs the decode time, then shows the
 * school logo and text images, each only when its URL is set and already present in the activity's
 * disk cache, using the fade-in options it was given. Started, failed and cancelled loads do
 * nothing, so after a failure the logo and text stay empty.
 */
package com.prirarix.whistle.module.welcome.view;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prirarix.whistle.common.utils.AppLogger;

final class WelcomeImageLoadingListener implements ImageLoadingListener {
    final WelcomeActivity activity;
    /**
     * 图片显示开始时间
     */
    final long startTime;
    /**
     * The fade-in options cloned from the background's options; they apply to the logo and text
     * images, not to the background.
     */
    final DisplayImageOptions options;

    WelcomeImageLoadingListener(WelcomeActivity activity, long startTime, DisplayImageOptions options) {
        this.activity = activity;
        this.startTime = startTime;
        this.options = options;
    }

    public void onLoadingStarted(String imageUri, View view) {
    }

    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

    }

    @Override
    public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {
        // startTime was taken just before displayImage was called, so this logs load plus decode
        // time in ms.
        AppLogger.debug("mq", "decode time : " + (System.currentTimeMillis() - startTime));
        // Relies on activity.diskCache being set, which WelcomeActivity does before it creates
        // this listener. A URL with no cached file is skipped rather than downloaded.
        if (!TextUtils.isEmpty(activity.schoolLogoUrl) && activity.diskCache.get(activity.schoolLogoUrl) != null && activity.diskCache.get(activity.schoolLogoUrl).exists()) {
            ImageLoader.getInstance().displayImage(activity.schoolLogoUrl, activity.welcomeIcon, options);
        }
        if (!TextUtils.isEmpty(activity.schoolTxtUrl) && activity.diskCache.get(activity.schoolTxtUrl) != null && activity.diskCache.get(activity.schoolTxtUrl).exists()) {
            ImageLoader.getInstance().displayImage(activity.schoolTxtUrl, activity.welcomeTxt, options);
        }
    }

    public void onLoadingCancelled(String imageUri, View view) {
    }
}
