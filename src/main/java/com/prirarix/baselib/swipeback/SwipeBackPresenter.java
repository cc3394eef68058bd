package com.prirarix.baselib.swipeback;

import com.prirarix.baselib.view.IPresenter;

/**
 * Presenter of a swipe-back screen; init runs once its view is attached.
 */
public class SwipeBackPresenter<V extends SwipeBackView> extends IPresenter<V> {

    @Override
    public void attachView(V view) {
        super.attachView(view);
        init();
    }

    protected void init() {
    }
}
