package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that tells onResizeChangedListener how much its height changed, so a screen can
 * tell the soft keyboard coming up (negative) from going down (positive).
 */
public class ResizeRelativeLayout extends RelativeLayout {

    public OnResizeChangedListener onResizeChangedListener;

    public ResizeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh is 0 on the first layout, so the initial size is never reported, and neither are
        // width-only changes. For example, 1800 → 1100 reports -700.
        if (oldh != 0 && h != oldh && onResizeChangedListener != null) {
            onResizeChangedListener.onResizeChanged(h - oldh);
        }
    }

    public interface OnResizeChangedListener {
        void onResizeChanged(int heightChange);
    }
}
