package com.prirarix.baselib.widget.swipemenu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's swipe menu; added items show on the right, revealed by a left swipe.
 */
public final class SwipeMenu {

    Context context;
    List<SwipeMenuItem> rightMenuItems = new ArrayList<>();
    List<SwipeMenuItem> leftMenuItems = new ArrayList<>();

    public enum SwipeMenuType {
        SWIPE_MENU_TYPE_LEFT, SWIPE_MENU_TYPE_RIGHT
    }

    SwipeMenu(Context context) {
        this.context = context;
    }

    /**
     * Items show in the order added, and the index a tap reports is the place in this list.
     */
    public void addMenuItem(SwipeMenuItem item) {
        rightMenuItems.add(item);
    }
}
