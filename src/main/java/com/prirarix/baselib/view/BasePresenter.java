package com.prirarix.baselib.view;

/**
 * Presenter of the fragments and the plain screens.
 */
public class BasePresenter<V extends BaseView> extends BasePresenter2<V> {
}
