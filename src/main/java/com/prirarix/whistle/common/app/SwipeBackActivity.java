/*
 * Title-bar activity whose window gets a swipe-back layout, made in onCreate and attached in
 * onPostCreate, after every onCreate has run.
 */
package com.prirarix.whistle.common.app;

import android.os.Bundle;

import com.prirarix.baselib.swipeback.SwipeBackLayout;
import com.prirarix.baselib.view.IPresenter;
import com.prirarix.baselib.view.IView;

/**
 * Title-bar activity that the user closes by swiping it to the right from the left edge.
 */
public class SwipeBackActivity<V extends IView, T extends IPresenter<V>> extends IphoneTitleBarActivity<V, T> {

    public WhistleApplication app;
    public SwipeBackLayout swipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so code run by the parent's onCreate can already use it.
        app = (WhistleApplication) getApplicationContext();
        super.onCreate(savedInstanceState);
        swipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Needs the layout from onCreate; attaching without it would throw.
        swipeBackLayout.attachToActivity(this);
    }
}
