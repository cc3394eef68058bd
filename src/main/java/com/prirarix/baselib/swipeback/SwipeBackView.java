package com.prirarix.baselib.swipeback;

import com.prirarix.baselib.view.IView;

/**
 * The view of a screen that is closed by swiping it to the right.
 */
public interface SwipeBackView extends IView {
}
