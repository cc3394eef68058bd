package com.prirarix.whistle.common.http;

/**
 * Receives a finished request on HttpDispatcher.handler, with the parsed reply in its data field.
 * A canceled callback is not called any more.
 */
public abstract class HttpCallback<T> {
    /**
     * Setting this drops a reply not yet delivered; one already delivered is unaffected.
     */
    public boolean canceled;

    public abstract void onResponse(HttpResponse2<T> response);
}
