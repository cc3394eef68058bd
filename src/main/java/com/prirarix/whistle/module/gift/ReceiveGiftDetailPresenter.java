/*
 * Loads the detail of one received gift and passes it to a GiftDetailView. loadGiftDetail sends
 * the gift's recv_gift_id along with a read flag taken from the held receiveGift. Its listener
 * hides the loading state and then shows either the detail or a failure. If the gift had not been
 * read, a successful response broadcasts its id, which MyGiftsFragment uses to hide that row's new
 * badge.
 */
package com.prirarix.whistle.module.gift;

import android.content.Intent;

import com.prirarix.baselib.view.BasePresenter;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.common.entity.ReceiveGiftList;
import com.prirarix.whistle.common.entity.RecvGiftDetail;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.RecvGiftDetailTypeToken79;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;

import java.util.HashMap;

public final class ReceiveGiftDetailPresenter<T extends GiftDetailView> extends BasePresenter<T> {
    Intent intent;
    /**
     * Starts null and is read directly by loadGiftDetail and SendGiftCallback, so it must be
     * assigned before either of them runs.
     */
    ReceiveGiftList.ReceiveGiftBean receiveGift = null;

    public ReceiveGiftDetailPresenter(Intent intent) {
        this.intent = intent;
    }

    public final void loadGiftDetail() {
        ((GiftDetailView) this.view).showLoading();
        DefaultResponseListener callback = new DefaultResponseListener() {
            @Override
            public final void onSuccess(HttpResponse2 response) {
                ((GiftDetailView) ReceiveGiftDetailPresenter.this.view).hideLoading();
                RecvGiftDetail giftDetail = (RecvGiftDetail) ((DataObject) response.data).getData();
                ReceiveGiftList.ReceiveGiftBean receieveGift = giftDetail.getRecv_gift();
                // Shows the gift from the response, not the held one, under request code 3002.
                ReceiveGiftDetailPresenter.this.showGift(3002, receieveGift);
                // The read check uses the held gift as it was before the request, so the broadcast
                // fires only for a gift that was unread when opened; the id sent comes from the
                // response.
                if (!ReceiveGiftDetailPresenter.this.receiveGift.isReaded()) {
                    BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_receive_new_gift_read", receieveGift.getRecv_gift_id());
                }
            }

            // On failure the loading state is hidden before the failure view is shown, as on the
            // success path.
            @Override
            public final void onFailure(HttpResponse2 response) {
                ((GiftDetailView) ReceiveGiftDetailPresenter.this.view).hideLoading();
                ((GiftDetailView) ReceiveGiftDetailPresenter.this.view).showLoadFailed();
            }
        };
        // 0 when the gift was already read, 1 to mark it as read
        int type = this.receiveGift.isReaded() ? 0 : 1;
        WhistleHttpApi instance = WhistleHttpApi.getInstance();
        String str = this.receiveGift.getRecv_gift_id();
        HashMap hashMap = new HashMap();
        hashMap.put("recv_gift_id", str);
        hashMap.put("type", String.valueOf(type));
        // Sent as a GET; the response is parsed with the RecvGiftDetail type token.
        HttpDispatcher.dispatch(new HttpResponse2(100058, "m=gift&a=getUserRecvGiftDetail", hashMap, callback, new RecvGiftDetailTypeToken79().getType(), HttpRequest.HttpMethod.GET));
    }

    /**
     * Passes the request code and gift to the view unchanged.
     */
    public final void showGift(int requestCode, ReceiveGiftList.ReceiveGiftBean bean) {
        ((GiftDetailView) this.view).showGiftDetail(requestCode, bean);
    }
}
