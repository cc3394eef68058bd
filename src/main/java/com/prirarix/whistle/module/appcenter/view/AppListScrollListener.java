package com.prirarix.whistle.module.appcenter.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.utils.WhistleUtils;

/**
 * Loads the next page of apps when the list comes to rest with its footer in view and more apps
 * remain.
 */
final class AppListScrollListener extends RecyclerView.OnScrollListener {
    final AppCenterListFragment fragment;

    AppListScrollListener(AppCenterListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Acts only when scrolling comes to rest, so a fling past the bottom asks only once.
        if (newState != RecyclerView.SCROLL_STATE_IDLE || !fragment.hasMore) {
            return;
        }
        // The last item is the footer; with 21 items it is position 20.
        if (fragment.layoutManager.findLastVisibleItemPosition() < fragment.adapter.getItemCount() - 1) {
            return;
        }
        // When offline, hasMore stays true, so the next stop at the bottom tries again.
        if (!WhistleUtils.checkNetworkWithToast(fragment.context)) {
            return;
        }
        // Cleared until the page arrives, so a second stop at the bottom does not ask again.
        fragment.hasMore = false;
        fragment.loadMoreBar.setVisibility(View.VISIBLE);
        fragment.loadMoreBar.setHintText(R.string.loading_wait);
        // The next page starts at loadedCount, the number of apps already loaded.
        fragment.requestApps(fragment.loadedCount, new LoadMoreCallback(this));
    }
}
