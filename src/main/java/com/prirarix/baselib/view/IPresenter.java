package com.prirarix.baselib.view;

/**
 * Presenter of the title-bar activities and the app's fragments.
 */
public class IPresenter<V extends BaseView> extends BasePresenter2<V> {
}
