package com.prirarix.whistle.common.http;

/**
 * A callback that is handed the parsed reply itself: onSuccess with the reply, or onFailure when
 * no reply could be read.
 */
public abstract class CommonListener<T> extends HttpCallback<T> {

    @Override
    public void onResponse(HttpResponse2<T> response) {
        // Any parsed reply goes to onSuccess, even with an error status; only a missing one fails.
        if (response.data != null) {
            onSuccess(response.data);
        } else {
            onFailure(new Exception(response.errorMessage));
        }
    }

    public abstract void onSuccess(T data);

    public abstract void onFailure(Exception exception);
}
