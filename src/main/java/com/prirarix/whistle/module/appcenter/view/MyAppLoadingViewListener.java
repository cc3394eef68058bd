package com.prirarix.whistle.module.appcenter.view;

import android.view.View;

import com.prirarix.baselib.widget.WhistleLoadingView;

/**
 * Hooks the loading view's retry button up to reloading the favourite apps.
 */
final class MyAppLoadingViewListener implements WhistleLoadingView.ActionListener {
    final MyAppActivity activity;

    MyAppLoadingViewListener(MyAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRetryClick() {
        // Unlike the retry on the "my apps" list, this one reloads without checking the network
        // first.
        activity.loadAppList();
    }

    @Override
    public void onEmptyClick(View v) {
    }
}
