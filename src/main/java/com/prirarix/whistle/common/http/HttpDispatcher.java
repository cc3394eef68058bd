package com.prirarix.whistle.common.http;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests on a background pool through HttpRequestRunnable; their callbacks are posted on
 * handler, which runs on the main thread.
 */
public final class HttpDispatcher {
    /**
     * Bound to the main looper so callbacks may touch views.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cached pool: each request takes an idle or new thread, so requests do not queue behind each
     * other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void dispatch(HttpResponse2 request) {
        executor.execute(new HttpRequestRunnable(request));
    }
}
