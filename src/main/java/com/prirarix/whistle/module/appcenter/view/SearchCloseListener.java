/*
 * On search cancel, hides the result list and shrinks the result container back to wrap its
 * content, then passes the event on to the fragment's closeListener when one is set.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.view.View;
import android.view.ViewGroup;

import com.prirarix.whistle.common.widget.SearchEditText;

final class SearchCloseListener implements SearchEditText.OnSearchCancelListener {

    final CardManageSearchFragment fragment;

    SearchCloseListener(CardManageSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSearchCancel() {
        // Layout changes are skipped while the fragment has no resultContainer; the forward below
        // still runs.
        if (fragment.resultContainer != null) {
            // 切换到首页
            fragment.resultListView.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = fragment.resultContainer.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            fragment.resultContainer.requestLayout();
        }
        if (fragment.closeListener != null) {
            fragment.closeListener.onSearchCancel();
        }
    }

}
