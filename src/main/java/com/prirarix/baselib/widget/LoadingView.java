/*
 * Frame holding one progress spinner in its default style, centred at its own wrapped size
 * whatever size the frame is given.
 */
package com.prirarix.baselib.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The loading state: a spinner in the middle.
 */
public class LoadingView extends FrameLayout {

    public LoadingView(Context context) {
        super(context);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
