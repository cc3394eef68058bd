/*
 * Adapts Android's CountDownTimer to a listener: every tick and the final finish are forwarded to
 * the CountDownListener given at construction, with ticks requested once per second.
 */
package com.prirarix.whistle.common.utils;

import android.os.CountDownTimer;

public final class CallbackCountDownTimer extends CountDownTimer {

    private CountDownListener callback;

    public interface CountDownListener {
        void onFinish2();
        void onTick2(long millisUntilFinished);
    }

    public CallbackCountDownTimer(long millisInFuture, CountDownListener cb) {
        super(millisInFuture, 1000);
        callback = cb;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        callback.onTick2(millisUntilFinished);
    }

    @Override
    public final void onFinish() {
        callback.onFinish2();
    }
}
