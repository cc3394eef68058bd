package com.prirarix.baselib.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops the clicks coming faster than the given interval after the last
 * accepted one, so a double tap does not run an action twice.
 */
public abstract class ContinuousClickListener implements View.OnClickListener {
    private final int interval;
    private long lastClickTime;

    public ContinuousClickListener() {
        this(500);
    }

    public ContinuousClickListener(int interval) {
        this.interval = interval;
        this.lastClickTime = -interval;
    }

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= interval) {
            lastClickTime = now;
            onContinuousClick(v);
        }
    }

    public abstract void onContinuousClick(View v);
}
