/*
 * Wraps an optional HttpCallback for login-style replies. When the DataObject reports success, it
 * takes the user from the result's my_info and stores it with WhistleUtils.cacheUser. Then it
 * forwards the response if a callback was supplied.
 */
package com.prirarix.whistle.common.http;

import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.entity.UserLoginResult;
import com.prirarix.whistle.common.utils.WhistleUtils;

public final class UserLoginCallback extends HttpCallback {
    public UserLoginCallback(HttpCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(HttpResponse2 response) {
        DataObject<UserLoginResult> result = (DataObject<UserLoginResult>) response.data;
        if (result.isOk()) {
            UserLoginResult loginResult = result.getData();
            UserBean user = loginResult.getMy_info();
            WhistleUtils.cacheUser(user);
        }

        // The wrapped callback may be null, and caching still happens without it.
        if (callback != null) {
            callback.onResponse(response);
        }
    }

    private final HttpCallback callback;
}
