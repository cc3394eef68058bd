package com.prirarix.baselib.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops the clicks coming within maxTime ms of the last accepted one, so a
 * double tap does not run an action twice.
 */
public abstract class ContinuousClickListener implements View.OnClickListener {
    protected int maxTime;
    private long lastClickTime;

    public ContinuousClickListener() {
        this(500);
    }

    public ContinuousClickListener(int maxTime) {
        this.maxTime = maxTime;
        this.lastClickTime = -maxTime;
    }

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= maxTime) {
            lastClickTime = now;
            onContinuousClick(v);
        }
    }

    /**
     * Accepts the next click at once, as when the action it started has finished.
     */
    public void reset() {
        lastClickTime = -maxTime;
    }

    public abstract void onContinuousClick(View v);
}
