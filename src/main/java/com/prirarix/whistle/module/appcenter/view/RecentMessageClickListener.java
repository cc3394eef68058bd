/*
 * Opens AppMessageListActivity for the detail page's app, passing the bean as the "app" extra and
 * a "fromAppDetail" flag set to true. It starts the activity through the fragment, then counts
 * statistics event "098" for that app.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.content.Intent;
import android.view.View;

import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.module.appmsg.view.AppMessageListActivity;

final class RecentMessageClickListener implements View.OnClickListener {
    /**
     * The bean from the load that created this listener; each successful load attaches a new
     * instance.
     */
    final AppBean bean;
    final AppDetailFragment fragment;

    RecentMessageClickListener(AppDetailFragment f, AppBean appBean) {
        this.fragment = f;
        this.bean = appBean;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(fragment.hostActivity, AppMessageListActivity.class);
        intent.putExtra("app", bean);
        intent.putExtra("fromAppDetail", true);
        fragment.startActivity(intent);
        StatisticsUtils.onCountEvent(fragment.hostActivity, "098", StatisticsUtils.buildAppParams(bean));
    }
}
