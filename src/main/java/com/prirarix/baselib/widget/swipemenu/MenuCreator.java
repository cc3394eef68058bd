package com.prirarix.baselib.widget.swipemenu;

/**
 * Fills the swipe menu of a list row with its items.
 */
public interface MenuCreator {
    /**
     * This is called with an empty menu only when a new row wrapper is built; a recycled row keeps
     * the menu made for it.
     */
    void create(SwipeMenu menu);
}
