/*
 * One step of the notice-message chain: removes the handled head id from the shared list, requests
 * the next id, and after the last one passes the final response to the wrapped callback.
 */
package com.prirarix.whistle.common.utils;

import java.util.List;

import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;

final class ResendChainCallback extends HttpCallback {
    final List list;
    final HttpCallback callback;

    ResendChainCallback(List list, HttpCallback callback) {
        this.list = list;
        this.callback = callback;
    }

    @Override
    public void onResponse(HttpResponse2 response) {
        list.remove(0);
        if (!list.isEmpty()) {
            WhistleUtils.requestNoticeMsgInfo(list, callback);
        } else {
            callback.onResponse(response);
        }
    }
}
