/*
 * Performs the second step of a two-request chain. The first response's data is a server address.
 * On success this callback sends a GET for the school list to that server, passing the original
 * callback so that the caller receives the school-list response instead of the first one. On
 * failure, the first response goes straight to the callback.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.GetSchoolListResultBean;
import com.prirarix.whistle.common.http.HttpRequest.HttpMethod;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

public final class SchoolListCallback extends HttpCallback {
    public SchoolListCallback(WhistleHttpApi api, HttpCallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public void onResponse(HttpResponse2 response) {
        DataObject<String> result = (DataObject<String>) response.data;
        if (result.isOk()) {
            // getData() must be non-null; trim removes surrounding whitespace before the scheme
            // check.
            String serverUrl = (result.getData()).trim();
            if (!serverUrl.contains("://")) {
                serverUrl = "https://" + serverUrl;
            }

            HashMap<String, String> map = new HashMap<>();
            map.put("device", "android");
            map.put("version", WhistleUtils.getVersionName(api.app));

            Type type = new TypeToken<DataObject<GetSchoolListResultBean>>() {
            }.getType();
            // The URL is the server address plus the database helper's conf-info path plus
            // &a=getSchoolList. Parameters are the device and the app version, and the last
            // argument is true, as in the other full-URL school requests.
            HttpResponse2 req = new HttpResponse2(100014, serverUrl + api.app.databaseHelperRef.getConfInfoPath() + "&a=getSchoolList", map, callback, type, HttpMethod.GET, true);
            HttpDispatcher.dispatch(req);
        } else {
            callback.onResponse(response);
        }
    }

    private final WhistleHttpApi api;
    private final HttpCallback callback;
}
