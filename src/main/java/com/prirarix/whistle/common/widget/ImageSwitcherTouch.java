package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the image a photo screen zooms and pans; the screen adds the image view as the first
 * child, which stays shown.
 */
public class ImageSwitcherTouch extends FrameLayout {

    public ImageSwitcherTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The image view shown. */
    public View getCurrentView() {
        // Null until the screen has added its image view.
        return getChildAt(0);
    }
}
