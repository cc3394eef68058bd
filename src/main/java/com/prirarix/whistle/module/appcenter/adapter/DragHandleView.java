package com.prirarix.whistle.module.appcenter.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The mark on an item that can be dragged; ItemDragHelper hides it while the item is dragged.
 */
public final class DragHandleView extends ImageView {

    /**
     * The constructor used by XML inflation. This view reads no attributes of its own.
     */
    public DragHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
