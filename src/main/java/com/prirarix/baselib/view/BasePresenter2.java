package com.prirarix.baselib.view;

/**
 * Presenter base: holds the view it drives from attachView until detachView.
 */
public class BasePresenter2<V extends BaseView> {
    /**
     * Null before attachView and after detachView, so check it before use.
     */
    public V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }
}
