package com.prirarix.whistle.module.appcenter.view;

import android.view.View;

import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.manager.NoticeDbManager;

import java.util.List;

/**
 * Shows the recent-message entry of the app detail when the app has sent messages.
 */
final class AppDetailLoadCallback implements NoticeDbManager.NoticeListCallback {
    final AppDetailFragment fragment;

    AppDetailLoadCallback(AppDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onListLoaded(int totalSize, List<NoticeBean> list) {
        // Uses the total count, not the size of the loaded list, so the entry shows even when the
        // returned page is empty.
        fragment.recentMsgPanel.setVisibility(totalSize > 0 ? View.VISIBLE : View.GONE);
    }
}
