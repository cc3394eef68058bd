/*
 * Click listener for the detail page's open button. It runs the shared AppItemClickListener
 * handling for the bean it was built with, then counts statistics event "005" using the fragment's
 * appBean at click time.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.app.Activity;
import android.view.View;

import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.listener.AppItemClickListener;
import com.prirarix.whistle.common.utils.StatisticsUtils;

final class OpenAppClickListener extends AppItemClickListener {
    final AppDetailFragment fragment;

    OpenAppClickListener(AppDetailFragment f, Activity activity, AppBean appBean) {
        super(activity, appBean);
        this.fragment = f;
    }

    @Override
    public final void onClick(View v) {
        super.onClick(v);
        StatisticsUtils.onCountEvent(fragment.hostActivity, "005", StatisticsUtils.buildAppParams(this.fragment.appBean));
    }
}
