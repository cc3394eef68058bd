package com.prirarix.whistle.common.widget;

import android.content.Context;

import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.utils.adapter.base.MultiItemTypeAdapter;
import com.prirarix.whistle.module.notice.view.AppReviewReplyItem;

import java.util.List;

/**
 * Rows of the system messages, one row kind per message kind: an app review result shows the
 * review and opens the app.
 */
public class NoticeListAdapter extends MultiItemTypeAdapter<NoticeBean> {

    public NoticeListAdapter(Context context, List<NoticeBean> notices) {
        super(context, notices);
        // The app review reply is the only row kind added here.
        addItemViewDelegate(new AppReviewReplyItem(context));
    }
}
