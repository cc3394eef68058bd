package com.prirarix.whistle.module.browser.view;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.FileNameUtils;

import java.util.Map;

/**
 * Confirm-download click. The download request is built on the work handler thread because
 * fetchFileName may do a network call.
 */
final class DownloadPopup$1 implements View.OnClickListener
{
    final DownloadPopup popup;

    DownloadPopup$1(DownloadPopup popup)
    {
        this.popup = popup;
    }

    public void onClick(View v)
    {
        WhistleApplication.getInstance2().getWorkHandler().post(new Runnable() {
            public final void run() {
                String fileName = "";
                // A given file name is normalized first; the server is asked only if that leaves
                // it empty.
                if(!TextUtils.isEmpty(popup.downloadInfo.fileName)) {
                    fileName = FileNameUtils.normalizeFileName(popup.downloadInfo.fileName);
                }

                if(TextUtils.isEmpty(fileName)) {
                    // headers is dereferenced here without a null check, even though the check
                    // below allows null.
                    fileName = DownloadPopup.fetchFileName(popup.downloadInfo.url, popup.downloadInfo.headers.get("Cookie"));
                }

                AppLogger.error("FILE_NAME", (new StringBuilder("url --> ")).append(popup.downloadInfo.url).append(" | File name -----> ").append(fileName).toString());
                android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(popup.downloadInfo.url));
                // 3 allows both mobile (1) and Wi-Fi (2) networks.
                request.setAllowedNetworkTypes(3);
                request.setAllowedOverRoaming(false);
                // 2 is VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION.
                request.setNotificationVisibility(2);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                if(popup.downloadInfo.headers != null && popup.downloadInfo.headers.size() > 0) {
                    for (Map.Entry<String, String> entry : popup.downloadInfo.headers.entrySet()) {
                        // Every header, Cookie included, is sent with the download request.
                        request.addRequestHeader(entry.getKey(), entry.getValue());
                    }
                }

                DownloadManager downloadManager = (DownloadManager)popup.activity.getSystemService("download");
                popup.downloadId = downloadManager.enqueue(request);
                if(popup.listener != null) {
                    popup.listener.onDownloadStarted(popup.downloadId);
                }

            }
        });
        // The popup closes at once, before the posted task has enqueued the download.
        popup.popupWindow.dismiss();
    }
}
