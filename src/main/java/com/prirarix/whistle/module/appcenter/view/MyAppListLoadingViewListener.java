/*
 * Lets the loading view's retry button reload the "my apps" list once a network is found. Taps on
 * the empty state do nothing.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.content.Context;
import android.view.View;

import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.common.utils.WhistleUtils;

/**
 * Hooks the loading view's retry button up to reloading "my apps".
 */
final class MyAppListLoadingViewListener implements WhistleLoadingView.ActionListener {
    final MyAppListActivity activity;

    MyAppListLoadingViewListener(MyAppListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRetryClick() {
        // Without a network only the check runs and nothing is reloaded, so the loading view stays
        // as it is.
        if (WhistleUtils.checkNetworkWithToast((Context) activity)) {
            activity.loadAppList();
        }
    }

    @Override
    public void onEmptyClick(View v) {
    }
}
