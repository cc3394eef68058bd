/*
 * Asks the server whether a newer package exists and shows the update dialog. From there it either
 * installs an already downloaded package or downloads one through DownloadUtils with an
 * UpdateDownloadListener. The static flags are shared across the process: forceUpdate holds the
 * last checked info's force setting and is read when the dialog is dismissed, downloading is
 * written by the listener, and checkedOnLaunch records a check started while the network was
 * available. When no update dialog is shown, or a non-forced one is dismissed, a MainActivity
 * caller gets checkDisclaimer.
 */
package com.prirarix.whistle.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.prirarix.whistle.common.db.GuidePrefs;
import com.prirarix.whistle.common.entity.UpdateInfo;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.widget.UpdateDialog;
import com.prirarix.whistle.common.widget.UpdateProgressDialog;
import com.prirarix.whistle.module.mainpage.view.MainActivity;

import java.io.File;

public final class UpdateUtils {

    public static boolean forceUpdate;
    public static boolean downloading;
    //本次启动是否已经检查过的服务器安装包
    public static boolean checkedOnLaunch;

    public static void checkUpdate(final Activity activity) {
        // checkedOnLaunch is set before the request is sent, whatever its result; without network
        // it keeps its old value, but the request is still made.
        if (WhistleUtils.isNetworkAvailable((Context) activity)) {
            checkedOnLaunch = true;
        }
        WhistleHttpApi.getInstance().checkUpdate(new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 tInfo) {
                // A missing body, a non-ok status, null update info, an ignored version and no
                // needed update all end in checkDisclaimer for a MainActivity instead of a dialog.
                if (tInfo.data != null && ((DataObject) tInfo.data).isOk()) {
                    final UpdateInfo updateInfo = (UpdateInfo) ((DataObject) tInfo.data).getData();
                    if (updateInfo == null) {
                        AppLogger.debug("update", "get update info failed : updateInfo is null");
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).checkDisclaimer();
                        }
                        return;
                    }
                    // forceUpdate is stored before the ignore check, so it also reflects a version
                    // the user chose to ignore.
                    forceUpdate = updateInfo.forceUpdate();
                    // The stored ignored version must equal the server version exactly; e.g.
                    // "2.1.0" does not match "2.1.0 ".
                    String ignoreVersion = GuidePrefs.getString("ignore_this_version", "");
                    if (ignoreVersion.equals(updateInfo.getVersion())) {
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).checkDisclaimer();
                        }
                        return;
                    }
                    if (updateInfo.needUpdate()) {
                        showUpdateDialog(activity, updateInfo);
                    } else {
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).checkDisclaimer();
                        }
                    }
                } else {
                    if (tInfo.data == null) {
                        AppLogger.debug("update", "get update info failed : tInfo.data is null ");
                    } else {
                        AppLogger.debug("update", "get update info failed : error code is " + ((DataObject) tInfo.data).getStatus());
                    }
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).checkDisclaimer();
                    }
                }
            }
        });
    }

    /**
     * Uses true for showCancel.
     */
    public static void showUpdateDialog(final Activity activity, final UpdateInfo info) {
        showUpdateDialog(activity, info, true);
    }

    public static void showUpdateDialog(final Activity activity, final UpdateInfo info, final boolean showCancel) {
        final UpdateDialog updateDialog = new UpdateDialog(activity, info);
        View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String apkPath = getApkPath(info);
                File apkFile = new File(apkPath);
                String apkHash = FileUtils.getFileMd5(apkFile);
                // exists() is checked first, so a missing file never reaches apkHash.equals. A
                // package already at the versioned path whose MD5 matches is installed straight
                // away; here the comparison is case-sensitive, while the listener's check ignores
                // case.
                if (apkFile.exists() && apkHash.equals(info.getMd5())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri apkUri = WhistleUtils.getFileUri(activity, apkPath);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    activity.startActivityForResult(intent, 1234);
                } else {
                    // Otherwise the dialog is dismissed, which also fires the dismiss listener
                    // below.
                    updateDialog.dialog.dismiss();
                    // Without network, a forced update reopens the dialog so it stays on screen,
                    // and a non-forced one just ends.
                    if (!WhistleUtils.checkNetworkWithToast((Context) activity)) {
                        if (info.forceUpdate()) {
                            showUpdateDialog(activity, info, showCancel);
                        }
                        return;
                    }

                    // Passes !forceUpdate to the progress dialog and downloads to the same
                    // versioned path the existing-package check reads, so a finished download is
                    // found on the next confirm.
                    UpdateProgressDialog progressDialog = new UpdateProgressDialog(activity, !info.forceUpdate());
                    String apkPath2 = getApkPath(info);
                    DownloadUtils.download(info.getUrl(), apkPath2, new UpdateDownloadListener(info, progressDialog, activity, showCancel),
                            true);
                }
            }
        };
        updateDialog.updateButton.setOnClickListener(confirmListener);
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Reads the static flag, not this dialog's info, so it reflects the most recent
                // checkUpdate result.
                if (!forceUpdate && activity instanceof MainActivity) {
                    ((MainActivity) activity).checkDisclaimer();
                }
            }
        };
        updateDialog.dialog.setOnDismissListener(dismissListener);
    }

    private static String getApkPath(UpdateInfo info) {
        // Creates the download folder under the app root if it is missing. The version is trimmed,
        // so " 2.1.0 " gives whistle_kids_2.1.0.apk, and a null version gives whistle_kids_.apk.
        String downloadPath = WhistleUtils.getAppRootPath() + File.separator + "download";
        File downloadDir = new File(downloadPath);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        String path;

        if (info.getVersion() != null) {
            path = downloadPath + File.separator + "whistle_kids_" + info.getVersion().trim() + ".apk";
        } else {
            path = downloadPath + File.separator + "whistle_kids_.apk";
        }
        return path;
    }
}
