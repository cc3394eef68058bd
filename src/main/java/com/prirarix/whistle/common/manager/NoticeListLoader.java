/*
 * Loads one page of system messages for NoticeDbManager.loadSystemMessages. It queries all system
 * messages through the manager's dbHelper and skips to position. It then builds up to 20 beans
 * with buildSimpleNotice and posts the total and the page to the callback through
 * runOnWorkerThread.
 */
package com.prirarix.whistle.common.manager;

import android.database.Cursor;

import com.prirarix.whistle.common.entity.NoticeBean;

import java.util.ArrayList;
import java.util.List;

public final class NoticeListLoader implements Runnable {
    final NoticeDbManager manager;
    final int position;
    final int pageSize;
    final NoticeDbManager.NoticeListCallback callback;

    public NoticeListLoader(NoticeDbManager manager, int position,
            NoticeDbManager.NoticeListCallback callback) {
        this.manager = manager;
        this.position = position;
        // The page size is fixed. Example: with 45 rows and position 40, rows 40 to 44 give 5
        // beans and a total of 45.
        this.pageSize = 20;
        this.callback = callback;
    }

    @Override
    public void run() {
        Cursor cursor = null;
        cursor = manager.dbHelper.queryAllSystemMessages();
        try {
            final List<NoticeBean> list = new ArrayList<NoticeBean>();
            int size = cursor.getCount();
            final int dataCount = size;
            if (size > 0) {
                // A position at or past the row count gives an empty list, and the total is still
                // reported.
                if (size > position) {
                    cursor.moveToPosition(position - 1);
                    while (cursor.moveToNext()) {
                        list.add(NoticeDbManager.buildSimpleNotice(cursor));
                        if (list.size() >= pageSize) {
                            break;
                        }
                    }
                }
            }
            manager.runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    callback.onListLoaded(dataCount, list);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On an exception the callback is never called, but the cursor is still closed.
            cursor.close();
        }
    }
}
