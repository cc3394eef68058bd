/*
 * Reacts to the progress of an update package download and drives what the user sees. For a forced
 * update, progress goes into the UpdateProgressDialog; otherwise it goes into a notification
 * posted under one fixed id, which onProgress replaces and onSuccess or onFailed cancel. onSuccess
 * checks the file's MD5 against the update info before opening the system installer, and a
 * mismatch is routed through onFailed, which shows the update dialog again. The callbacks keep
 * UpdateUtils.downloading true from onStart until success or failure.
 */
package com.prirarix.whistle.common.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.UpdateInfo;
import com.prirarix.whistle.common.widget.UpdateProgressDialog;

import java.io.File;

final class UpdateDownloadListener implements DownloadUtils.DownloadListener2 {

    final UpdateProgressDialog progressDialog;
    final Activity activity;
    final UpdateInfo info;
    /**
     * Passed back to UpdateUtils.showUpdateDialog when a failed download reopens the update
     * dialog.
     */
    final boolean showCancel;
    /**
     * Last percentage drawn; when the same value arrives again, the dialog text or notification is
     * not rebuilt.
     */
    int lastProgress;

    UpdateDownloadListener(UpdateInfo info, UpdateProgressDialog dialog, Activity activity, boolean showCancel) {
        this.info = info;
        this.progressDialog = dialog;
        this.activity = activity;
        this.showCancel = showCancel;
        lastProgress = 0;
    }

    @Override
    public void onStart(String url, String filePath) {
        AppLogger.debug("update", "download start");
        UpdateUtils.downloading = true;
        lastProgress = 0;

        // A forced update shows progress in the progress dialog; otherwise a notification that
        // does not auto-cancel starts at 0%.
        if (info.forceUpdate()) {
            progressDialog.dialog.show();
            progressDialog.dialog.setContentView(progressDialog.contentView);
        } else {

            NotificationManager notificationManager = (NotificationManager) activity
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            RemoteViews rv = new RemoteViews(activity.getPackageName(), R.layout.notification_progress);
            rv.setProgressBar(R.id.pb_progress, 100, 0, false);
            rv.setTextViewText(R.id.tv_progress, 0 + "%");
            // API 21 and up uses the framework builder with the notification_notice_head_h small
            // icon, and older versions use NotificationCompat with the other icon. Both post under
            // id 123123, the id every later update and cancel uses.
            if (android.os.Build.VERSION.SDK_INT > 20) {
                Notification build = new Notification
                        .Builder(activity)
                        .setContent(rv)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(false)
                        .setSmallIcon(R.drawable.notification_notice_head_h)
                        .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(),
                                R.drawable.notification_notice_head)).build();
                notificationManager.notify(123123, build);
            } else {
                notificationManager.notify(123123,
                        new NotificationCompat.Builder(activity)
                                .setContent(rv).setAutoCancel(false)
                                .setWhen(System.currentTimeMillis())
                                .setSmallIcon(R.drawable.notification_notice_head)
                                .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(),
                                        R.drawable.notification_notice_head)).build());
            }
        }
    }

    @Override
    public void onProgress(int progress) {
        UpdateUtils.downloading = true;
        // Only a changed percentage is redrawn, so repeated callbacks at 42 update once; the bar's
        // maximum is 100, so progress is read as a percentage.
        if (lastProgress != progress) {
            if (info.forceUpdate()) {
                progressDialog.progressBar.setProgress(progress);
                progressDialog.progressText.setText(progress + "%");
            } else {
                NotificationManager notificationManager = (NotificationManager) activity
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // A fresh RemoteViews and notification are built each time and posted under the
                // same id, replacing the previous one.
                RemoteViews rv = new RemoteViews(activity.getPackageName(), R.layout.notification_progress);
                rv.setProgressBar(R.id.pb_progress, 100, progress, false);
                rv.setTextViewText(R.id.tv_progress, progress + "%");
                if (android.os.Build.VERSION.SDK_INT > 20) {
                    Notification build = new Notification
                            .Builder(activity)
                            .setContent(rv)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(false)
                            .setSmallIcon(R.drawable.notification_notice_head_h)
                            .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(),
                                    R.drawable.notification_notice_head)).build();
                    notificationManager.notify(123123, build);
                } else {
                    notificationManager.notify(123123,
                            new NotificationCompat.Builder(activity)
                                    .setContent(rv).setAutoCancel(false)
                                    .setWhen(System.currentTimeMillis())
                                    .setSmallIcon(R.drawable.notification_notice_head)
                                    .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(),
                                            R.drawable.notification_notice_head)).build());
                }
            }

        }
        lastProgress = progress;

    }

    @Override
    public void onSuccess(String path) {
        AppLogger.debug("update", "download finished");

        UpdateUtils.downloading = false;

        // With no activity, nothing is verified or installed.
        if (activity != null) {
            File apkFile = new File(path);
            String apkHash = FileUtils.getFileMd5(apkFile);
            // A null hash, as when the file cannot be read, counts as a mismatch. The file is
            // deleted so that the mismatched package is not picked up by the existing-package
            // check in UpdateUtils, which reads the same path.
            if (apkHash == null || !apkHash.equalsIgnoreCase(info.getMd5())) {
                apkFile.delete();
                onFailed(" md5 mismatch");
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 24 the installer is granted read access to the URI from getFileUri; request
            // code 1234 matches the one UpdateUtils uses for an already downloaded package.
            Uri apkUri = WhistleUtils.getFileUri(activity, path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(apkUri,
                    "application/vnd.android.package-archive");
            activity.startActivityForResult(intent, 1234);

            // Only a non-forced update posted a notification, so only then is it cancelled.
            if (!info.forceUpdate()) {
                NotificationManager manager = (NotificationManager) activity
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(123123);
            }
        }
    }

    @Override
    public void onFailed(String reason) {
        AppLogger.debug("update", "download failed" + reason);
        UpdateUtils.downloading = false;
        ToastUtils.show("安装包下载失败，请稍后重试");
        // The toast always shows, but the dialogs are only touched while the activity is not
        // finishing.
        if (!activity.isFinishing()) {
            progressDialog.dialog.dismiss();
            // The update dialog is rebuilt with the same showCancel so the user can start the
            // download again.
            UpdateUtils.showUpdateDialog(activity, info, showCancel);
            if (!info.forceUpdate()) {
                NotificationManager manager = (NotificationManager) activity
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(123123);
            }
        }
        lastProgress = 0;
    }
}
