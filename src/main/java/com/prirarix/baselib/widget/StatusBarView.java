package com.prirarix.baselib.widget;

import android.content.Context;
import android.view.View;

/**
 * A view standing in the status bar's place at the top of a screen, found by its tag so that
 * full-screen content can take it away.
 */
public class StatusBarView extends View {
    /**
     * Any lookup by tag must use this same string.
     */
    public static final String STATUS_BAR_TAG = "status_bar_view";

    public StatusBarView(Context context) {
        super(context);
        setTag(STATUS_BAR_TAG);
    }
}
