/*
 * Keeps a list of DownloadManager ids and polls each one once a second on the main-thread handler.
 * Each poll rewrites one notification per download, keyed by the id cast to int. onStartCommand
 * adds ids and restarts the poll, update drops an id once its download succeeds, fails or leaves
 * DownloadManager's list, and the broadcast receiver drops one on request. Whenever the list
 * empties, the poll or the receiver stops the service, and onDestroy removes the pending poll and
 * unregisters the receiver.
 */
package com.prirarix.whistle.module.browser.utils;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.module.browser.view.OpenFileActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the browser's DownloadManager downloads (extra "downloadId") in a notification with
 * their progress; a finished one opens in OpenFileActivity, which stops following it.
 */
public class DownloadService extends Service {
    /**
     * Delay in milliseconds between two poll rounds.
     */
    private static final long POLL_INTERVAL = 1000;

    private final List<Long> downloadIds = new ArrayList<>();
    private final Handler handler = new Handler();

    /**
     * One poll round, which reschedules itself until no id is left.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Iterates a copy, since update removes finished ids from the list while the loop
            // runs.
            for (Long id : new ArrayList<>(downloadIds)) {
                update(id);
            }
            if (downloadIds.isEmpty()) {
                stopSelf();
            } else {
                handler.postDelayed(this, POLL_INTERVAL);
            }
        }
    };

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            // The id arrives as an int under "notifyId", the same value the finished notification
            // puts in OpenFileActivity's intent; with no extras -1 is removed, which matches no
            // followed id.
            long id = data == null ? -1 : data.getInt("notifyId", -1);
            downloadIds.remove(id);
            if (downloadIds.isEmpty()) {
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        BroadcastUtils.registerReceiver(stopReceiver, "com.prirarix.whistle.action_stop_download_service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long id = intent == null ? -1 : intent.getLongExtra("downloadId", -1);
        // A repeated or missing id changes nothing, so a download is never followed twice.
        if (id != -1 && !downloadIds.contains(id)) {
            downloadIds.add(id);
            // Removing before posting keeps a single poll chain, so a second download does not
            // double the polling rate, and the new id is shown at once instead of after the next
            // interval.
            handler.removeCallbacks(poll);
            handler.post(poll);
        }
        // Not restarted after the process is killed; the followed ids live only in this list.
        return START_NOT_STICKY;
    }

    private void update(long id) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        // A null cursor leaves the id in the list, so it is queried again at the next poll.
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                // removed from the download list
                downloadIds.remove(id);
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notification_notice_head_h)
                    .setContentTitle(title)
                    .setWhen(System.currentTimeMillis());
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                Intent open = new Intent(this, OpenFileActivity.class);
                // The local URI is turned into a file path by taking its path part; a missing URI
                // passes null.
                open.putExtra("filePath", localUri == null ? null : Uri.parse(localUri).getPath());
                // The same int serves as notification id and PendingIntent request code, so each
                // download keeps its own notification and open intent, and FLAG_UPDATE_CURRENT
                // refreshes the extras of an earlier intent with that code.
                open.putExtra("notifyId", (int) id);
                builder.setContentText(getString(R.string.download_finished))
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(this, (int) id, open,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                downloadIds.remove(id);
            } else if (status == DownloadManager.STATUS_FAILED) {
                builder.setContentText(getString(R.string.download_file_error));
                downloadIds.remove(id);
            } else {
                // Pending, running and paused downloads all land here and get an ongoing
                // notification the user can't swipe away.
                long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long done = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // Percent done, e.g. 500,000 of 2,000,000 bytes gives 25; an unknown total (0 or
                // less) gives 0 and an indeterminate bar, and avoids dividing by zero.
                int progress = total > 0 ? (int) (done * 100 / total) : 0;
                builder.setContentText(progress + "%").setProgress(100, progress, total <= 0).setOngoing(true);
            }
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) id, builder.build());
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(poll);
        BroadcastUtils.unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
