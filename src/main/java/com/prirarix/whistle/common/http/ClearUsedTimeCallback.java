/*
 * Handles the reply to a session-time upload. Only an ok DataObject empties the client's in-memory
 * history and resets the persisted copy to an empty JSON array. A null or failed reply leaves both
 * untouched, so the records are still there for the next upload.
 */
package com.prirarix.whistle.common.http;

import com.prirarix.whistle.common.db.PreferenceUtils;

public final class ClearUsedTimeCallback extends HttpCallback {
    final StatisticClient client;

    public ClearUsedTimeCallback(StatisticClient statisticClient) {
        client = statisticClient;
    }

    @Override
    public final void onResponse(HttpResponse2 response) {
        if (response.data == null || !((DataObject) response.data).isOk()) {
            // clear fail
        } else {
            //clear success
            client.usedTimeHistory.clear();
            PreferenceUtils.putString(client.usedTimeKey, "[]");
        }
    }
}
