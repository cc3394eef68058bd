/*
 * Reacts to the loading view of the app-management screen. On retry it reloads the user's apps
 * through the activity's presenter, passing along the activity's loading view, but only when the
 * network check passes. Empty-state clicks are ignored.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.content.Context;
import android.view.View;

import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.appcenter.presenter.MyAppManagerPresenter;

final class LoadingListener implements WhistleLoadingView.ActionListener {
    final MyAppManageActivity activity;

    LoadingListener(MyAppManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRetryClick() {
        if (WhistleUtils.checkNetworkWithToast((Context) activity)) {
            ((MyAppManagerPresenter) activity.mPresenter).loadMyApps(activity.actLoadingView);
        }
    }

    @Override
    public void onEmptyClick(View v) {

    }
}
