package com.prirarix.baselib.widget.swipemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * One button of a swipe menu: an id to tell it by, a title and an icon on a background, a width
 * in px.
 */
public final class SwipeMenuItem {

    private Context context;
    public int id;
    public String title;
    public int titleSize;
    public int titleColor;
    public int width;
    Drawable background;
    Drawable icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    /**
     * The resource is resolved at once against the constructor's context; a later call replaces
     * it.
     */
    public void setBackground(int resId) {
        background = ContextCompat.getDrawable(context, resId);
    }

    public void setIcon(int resId) {
        icon = ContextCompat.getDrawable(context, resId);
    }
}
