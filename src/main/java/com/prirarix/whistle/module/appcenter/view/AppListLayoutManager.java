package com.prirarix.whistle.module.appcenter.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Layout of the app center list: it scrolls only while a loaded list is shown, not while the
 * first page is being replaced.
 */
final class AppListLayoutManager extends LinearLayoutManager {
    final AppCenterListFragment fragment;

    AppListLayoutManager(AppCenterListFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public boolean canScrollVertically() {
        // Checked on every scroll, so a change to dataLoaded takes effect at once. While it is
        // false the list does not scroll, whatever super allows.
        return fragment.dataLoaded && super.canScrollVertically();
    }
}
