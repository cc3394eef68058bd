package com.prirarix.baselib.view;

/**
 * The view side of a presenter: the screen or fragment a presenter drives.
 */
public interface BaseView {
}
