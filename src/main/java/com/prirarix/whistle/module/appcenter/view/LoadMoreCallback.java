/*
 * Handles the reply to a follow-up page request made through AppListScrollListener. It appends the
 * page to the fragment's apps list and updates the paging fields and the footer. It writes
 * directly into the AppCenterListFragment that the listener holds, so it shares totalCount,
 * loadedCount, hasMore and loadMoreBar with loadApps. Responses that are not ok are ignored.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.view.View;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.GetAllSchoolAppResultBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.utils.AppLogger;

import java.util.List;

final class LoadMoreCallback extends HttpCallback {
    final AppListScrollListener scrollListener;

    LoadMoreCallback(AppListScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(HttpResponse2 response) {
        DataObject<GetAllSchoolAppResultBean> result = (DataObject<GetAllSchoolAppResultBean>) response.data;
        if (result.isOk()) {
            GetAllSchoolAppResultBean data = result.getData();
            // The total is refreshed on every page, so items added or removed on the server change
            // when paging stops.
            scrollListener.fragment.totalCount = data.getTotal();
            final List<AppBean> newData = data.getList_data();
            AppLogger.debug(
                    "dev",
                    AppCenterListFragment.TAG + " total="
                            + data.getTotal() + "   current="
                            + scrollListener.fragment.loadedCount);
            scrollListener.fragment.apps.addAll(newData);
            // For example, 20 held plus a 20-item page against a total of 45 gives 40, so hasMore
            // stays true and the footer keeps pull_up_more.
            scrollListener.fragment.loadedCount += newData.size();
            if (scrollListener.fragment.loadedCount < scrollListener.fragment.totalCount) {
                scrollListener.fragment.hasMore = true;
                scrollListener.fragment.loadMoreBar.setVisibility(View.VISIBLE);
                scrollListener.fragment.loadMoreBar.setHintText(R.string.pull_up_more);
            } else {
                scrollListener.fragment.hasMore = false;
                // The no more text is shown only while the list can scroll; otherwise the
                // footer keeps its previous state.
                if (scrollListener.fragment.layoutManager.canScrollVertically()) {
                    scrollListener.fragment.loadMoreBar.setHintText(R.string.no_more);
                    scrollListener.fragment.loadMoreBar.setVisibility(View.VISIBLE);
                }
            }
            // The wrapping adapter is notified once, after the list and footer are updated.
            scrollListener.fragment.adapter.notifyDataSetChanged();
            // As in loadApps, the page is saved through the main handler after this callback
            // returns.
            scrollListener.fragment.application.getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    scrollListener.fragment.application.noticeManagerRef.saveAppList(newData);
                }
            });
        }
    }
};
