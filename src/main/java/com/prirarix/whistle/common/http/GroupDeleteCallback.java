/*
 * Wraps another HttpCallback. When the parsed DataObject reports success, it asks the
 * application's group manager to refetch the group list. It then passes the same response on to
 * the wrapped callback, whether or not the call succeeded.
 */
package com.prirarix.whistle.common.http;

public final class GroupDeleteCallback extends HttpCallback {

    public GroupDeleteCallback(WhistleHttpApi api, HttpCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public void onResponse(HttpResponse2 response) {
        // response.data must hold a DataObject; the generic cast is unchecked because of erasure.
        DataObject<Object> result = (DataObject<Object>) response.data;
        if (result.isOk()) {
            api.app.groupManagerRef.fetchGroupList();
        }

        callback.onResponse(response);
    }

    private final WhistleHttpApi api;
    private final HttpCallback callback;
}
