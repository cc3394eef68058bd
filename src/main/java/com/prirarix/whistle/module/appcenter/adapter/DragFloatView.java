package com.prirarix.whistle.module.appcenter.adapter;

import android.view.View;
import android.view.WindowManager;

/**
 * The floating copy of a dragged item: its view, the window it sits in, and the offset of the
 * finger inside it.
 */
public final class DragFloatView {
    public View floatView;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    /**
     * Plain fields, null or zero until they are assigned.
     */
    public int offsetX;
    public int offsetY;
}
