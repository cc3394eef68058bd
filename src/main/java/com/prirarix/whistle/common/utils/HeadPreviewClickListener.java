/*
 * Opens the head preview screen for a user card's avatar, passing the UserBean as the user_info
 * extra, and counts a statistics event when the viewed user differs from the current user.
 */
package com.prirarix.whistle.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.module.preview.view.HeadPreviewActivity;

final class HeadPreviewClickListener implements View.OnClickListener {
    final Activity activity;
    final UserBean user;
    final Context context;

    HeadPreviewClickListener(Activity activity, UserBean user, Context context) {
        this.activity = activity;
        this.user = user;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        Intent it = new Intent(activity, HeadPreviewActivity.class);
        it.putExtra("user_info", user);
        activity.startActivity(it);
        // Viewing one's own head is not counted; the ids are compared with equals, so the current
        // user's id must be non-null.
        if (!WhistleApplication.getInstance2().getCurrentUser().getUser_id().equals(user.getUser_id())) {
            StatisticsUtils.onCountEvent(context, "069", StatisticsUtils.buildDomainParams());
        }
    }
}
