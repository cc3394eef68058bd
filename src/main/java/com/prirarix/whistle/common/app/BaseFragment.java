package com.prirarix.whistle.common.app;

import android.app.Activity;

import com.prirarix.baselib.view.BaseActivity;
import com.prirarix.baselib.view.BasePresenter;
import com.prirarix.baselib.view.BaseView;
import com.prirarix.baselib.view.LoadingFragment;

/**
 * Loading fragment of the app's screens: keeps the application and the host activity once it is
 * attached.
 */
public abstract class BaseFragment<V extends BaseView, T extends BasePresenter<V>> extends LoadingFragment<V, T> {

    public WhistleApplication application;
    public BaseActivity hostActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both fields are null until onAttach. The casts throw ClassCastException unless the
        // application is a WhistleApplication and the host is a BaseActivity.
        application = (WhistleApplication) activity.getApplicationContext();
        hostActivity = (BaseActivity) activity;
    }
}
