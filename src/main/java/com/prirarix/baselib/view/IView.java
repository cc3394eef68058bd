package com.prirarix.baselib.view;

/**
 * The view type of the title-bar activities.
 */
public interface IView extends BaseView2 {
}
