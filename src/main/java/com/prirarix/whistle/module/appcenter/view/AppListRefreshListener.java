package com.prirarix.whistle.module.appcenter.view;

import android.support.v4.widget.SwipeRefreshLayout;

import com.prirarix.whistle.common.utils.WhistleUtils;

/**
 * Pull to refresh reloads the first page and keeps the list where it is.
 */
final class AppListRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final AppCenterListFragment fragment;

    AppListRefreshListener(AppCenterListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        // Without a network loadApps only shows a toast, so the spinner is stopped here.
        if (!WhistleUtils.isNetworkAvailable(fragment.context)) {
            fragment.refreshLayout.setRefreshing(false);
        }
        // Set even when there is no network, since loadApps still runs in that case.
        fragment.refreshing = true;
        fragment.loadApps(true);
    }
}
