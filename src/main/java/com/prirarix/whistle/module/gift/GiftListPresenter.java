/*
 * Presents the gift catalog and the user's score to a GiftListView. start() sends both requests.
 * refresh() shows the loading state and asks for the list from offset 0, while loadScore() fetches
 * the score on its own. Each response arrives in an anonymous HttpCallback that casts
 * response.data to DataObject and picks a view state. Loaded gifts build up in the shared gifts
 * list, which is handed whole to the view.
 */
package com.prirarix.whistle.module.gift;

import com.prirarix.baselib.view.BasePresenter;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.common.entity.GiftHomeBean;
import com.prirarix.whistle.common.entity.GiftList;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.GiftListTypeToken73;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class GiftListPresenter<T extends GiftListView> extends BasePresenter<T> {
    /**
     * Collects every page returned by loadGifts. Responses only append to it, so showGifts always
     * receives the combined list, and the loaded-versus-total test runs on all of it.
     */
    List<GiftList.GiftBean> gifts = new ArrayList();

    /**
     * Sends the list request and the score request one after the other; they are independent, so
     * their callbacks may arrive in either order.
     */
    protected final void start() {
        refresh();
        loadScore();
    }

    public final void refresh() {
        ((GiftListView) this.view).showLoading();
        loadGifts(0);
    }

    public final void loadScore() {
        WhistleHttpApi.getInstance().getScore(new HttpCallback() {
            @Override
            public final void onResponse(HttpResponse2 response) {
                // A missing body and a non-ok status are handled the same way: the view shows a
                // score of "0" and nothing is broadcast.
                if (response.data == null || !((DataObject) response.data).isOk()) {
                    ((GiftListView) GiftListPresenter.this.view).showScore("0");
                    return;
                }
                GiftHomeBean bean = (GiftHomeBean) ((DataObject) response.data).getData();
                // The unread count and score are broadcast before this view is updated, so other
                // receivers of these actions get the same server values.
                BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_gift_unread_count_changed", Integer.valueOf(bean.getUnread_count()));
                BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_my_score_changed", Integer.valueOf(bean.getScore()));
                ((GiftListView) GiftListPresenter.this.view).showScore(bean.getScore());
            }
        });
    }

    /**
     * The offset is sent as a query parameter, and the response is appended to gifts rather than
     * replacing it.
     */
    final void loadGifts(int offset) {
        WhistleHttpApi api = WhistleHttpApi.getInstance();
        HttpCallback callback = new HttpCallback() {
            @Override
            public final void onResponse(HttpResponse2 response) {
                // A null body is reported as a network error, while a body whose status is not ok
                // is reported as a load error.
                if (response.data == null || !((DataObject) response.data).isOk()) {
                    if (response.data != null) {
                        GiftListView listView = (GiftListView) GiftListPresenter.this.view;
                        ((DataObject) response.data).getStatus();
                        listView.showLoadError();
                    } else {
                        ((GiftListView) GiftListPresenter.this.view).showNetworkError();
                    }
                } else {
                    GiftList giftList = (GiftList) ((DataObject) response.data).getData();
                    // This page is appended before the checks below, so the empty test and the
                    // count comparison are judged on everything loaded so far.
                    GiftListPresenter.this.gifts.addAll(giftList.getGift_list());
                    if (GiftListPresenter.this.gifts.isEmpty()) {
                        ((GiftListView) GiftListPresenter.this.view).showEmpty();
                    } else {
                        // count is the server's total. For example, with count 25 and 10 gifts
                        // held the view offers load more, and with 25 held it shows all loaded.
                        if (GiftListPresenter.this.gifts.size() < giftList.getCount()) {
                            ((GiftListView) GiftListPresenter.this.view).showLoadMore();
                        } else {
                            ((GiftListView) GiftListPresenter.this.view).showAllLoaded();
                        }
                        ((GiftListView) GiftListPresenter.this.view).showGifts((List<GiftList.GiftBean>) GiftListPresenter.this.gifts);
                    }
                }
            }
        };
        HashMap hashMap = new HashMap();
        hashMap.put("offset", String.valueOf(offset));
        // Asks for up to 10000 items in a single page.
        hashMap.put("limit", "10000");
        // Builds the request from its id, the module and action query, the params, the callback
        // and the type token that parses GiftList, and hands it to HttpDispatcher as a GET.
        HttpDispatcher.dispatch(new HttpResponse2(100051, "m=gift&a=getGiftList", hashMap, callback, new GiftListTypeToken73().getType(), HttpRequest.HttpMethod.GET));
    }
}
