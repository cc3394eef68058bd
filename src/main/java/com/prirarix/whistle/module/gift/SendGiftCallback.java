/*
 * Handles the send-gift response for a ReceiveGiftDetailPresenter: on success it tells the view
 * and broadcasts the result, and on failure it only tells the view.
 */
package com.prirarix.whistle.module.gift;

import android.os.Bundle;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;

final class SendGiftCallback extends DefaultResponseListener {
    final ReceiveGiftDetailPresenter presenter;

    SendGiftCallback(ReceiveGiftDetailPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onSuccess(HttpResponse2 response) {
        ((GiftDetailView) this.presenter.view).onSendGiftSucceed();
        Bundle bundle = new Bundle();
        // isInReturn is true when the held gift has sender info. Both bundle values come from the
        // presenter's receiveGift, which must already be set.
        bundle.putBoolean("isInReturn", this.presenter.receiveGift.getSu_info() != null);
        bundle.putInt("giftPrice", Integer.valueOf(this.presenter.receiveGift.getPrice()));
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_send_gift_succeed", bundle);
    }

    @Override
    public final void onFailure(HttpResponse2 response) {
        ((GiftDetailView) this.presenter.view).onSendGiftFailed();
    }
}
