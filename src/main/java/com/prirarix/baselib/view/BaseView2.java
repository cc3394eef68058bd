package com.prirarix.baselib.view;

/**
 * The view type of the base activities.
 */
public interface BaseView2 extends BaseView {
}
