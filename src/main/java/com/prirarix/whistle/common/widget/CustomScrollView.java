/*
 * A ScrollView that passes each new vertical scroll offset to the optional onScrollListener; the
 * horizontal and previous offsets are not passed on.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells onScrollListener its new scroll position whenever it scrolls.
 */
public class CustomScrollView extends ScrollView {

    public OnScrollListener onScrollListener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, forwarding is skipped, but the super call above still runs.
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(t);
        }
    }

    public interface OnScrollListener {
        void onScrollChanged(int scrollY);
    }
}
