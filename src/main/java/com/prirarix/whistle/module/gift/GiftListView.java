package com.prirarix.whistle.module.gift;

import com.prirarix.baselib.view.BaseView;
import com.prirarix.whistle.common.entity.GiftList;

import java.util.List;

/**
 * The gift store: the user's score and the gifts on offer.
 */
public interface GiftListView extends BaseView {

    void showLoading();

    /**
     * The score arrives as text, ready to show.
     */
    void showScore(String score);

    void showGifts(List<GiftList.GiftBean> gifts);

    void showLoadMore();

    void showAllLoaded();

    void showEmpty();

    void showLoadError();

    void showNetworkError();
}
