/*
 * Creates the activity's presenter in onCreate, after the superclass has run, and attaches the
 * activity to it as its view; onDestroy detaches it again. A subclass returns its presenter from
 * initPresenter, or null to have none.
 */
package com.prirarix.baselib.view;

import android.os.Bundle;

import com.prirarix.baselib.permission.PermissionActivity;

/**
 * Activity that creates its presenter in onCreate and hands it the activity as its view.
 */
public abstract class BaseMvpActivity<V extends BaseView2, T extends BasePresenter2<V>> extends PermissionActivity {
    public T mPresenter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = initPresenter();
        if (mPresenter != null) {
            mPresenter.attachView((V) this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.detachView();
        }
    }

    public abstract T initPresenter();
}
