/*
 * One step of the conversation-message chain: sends low-version tips for the fetched message,
 * removes the handled head id from the shared list, then requests the next id.
 */
package com.prirarix.whistle.common.utils;

import java.util.List;

import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;

final class ConverMsgCallback extends HttpCallback {
    final List list;

    ConverMsgCallback(List list) {
        this.list = list;
    }

    @Override
    public void onResponse(HttpResponse2 response) {
        WhistleUtils.sendLowVersionTips(response);
        list.remove(0);
        if (!list.isEmpty()) {
            WhistleUtils.requestConverMsgInfo(list);
        }
    }
}
