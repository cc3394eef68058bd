/*
 * Fragment counterpart of the MVP base activity: onAttach stores the host context and the same
 * object cast to Activity, onCreate takes the presenter from getPresenter and attaches the
 * fragment as its view, and onDestroy detaches it. A null presenter skips both the attach and the
 * detach.
 */
package com.prirarix.baselib.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Fragment that keeps its host activity and creates its presenter in onCreate.
 */
public abstract class BaseMvpFragment<V extends BaseView, T extends BasePresenter2<V>> extends Fragment {
    public Activity activity;
    public Context context;
    public T presenter;

    @Override
    public void onAttach(Context context) {
        this.context = context;
        this.activity = (Activity) context;
        super.onAttach(context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = getPresenter();
        if (presenter != null) {
            presenter.attachView((V) this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    public abstract T getPresenter();
}
