/*
 * On search start, shows the result list and stretches the result container to fill its parent. It
 * then forwards the event to the fragment's openListener when one is set and records a statistics
 * event.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.view.View;
import android.view.ViewGroup;

import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.widget.SearchEditText;

final class SearchOpenListener implements SearchEditText.OnSearchStartListener {

    final CardManageSearchFragment fragment;

    SearchOpenListener(CardManageSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSearchStart() {
        // 切换到结果

        if (fragment.resultContainer != null) {
            // Runs only when the fragment has a resultContainer; the forward and the statistics
            // event below happen either way.
            fragment.resultListView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = fragment.resultContainer.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            fragment.resultContainer.requestLayout();
        }
        if (fragment.openListener != null) {
            fragment.openListener.onSearchStart();
        }

        // Counts event "079" with domain parameters on every search start.
        StatisticsUtils.onCountEvent(fragment.context, "079", StatisticsUtils.buildDomainParams());
    }
}
