package com.prirarix.whistle.module.appcenter.view;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;

final class CardSortActivity$3 extends DefaultResponseListener {
    final CardSortActivity activity;
    CardSortActivity$3(CardSortActivity cardSortActivity) { activity = cardSortActivity; }
    @Override
    public final void onSuccess(HttpResponse2 httpResponse2) {
        // This broadcast makes CardManageFragment reload its cards and mark the list as changed
        // before the screen closes.
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_receive_card_sort_edit");
        activity.finish();
    }
}
