package com.prirarix.whistle.module.gift;

import com.prirarix.baselib.view.BaseView;
import com.prirarix.whistle.common.entity.ReceiveGiftList;

/**
 * The gift detail screen: a sent (3001), received (3002) or to-be-sent (3003) gift.
 */
public interface GiftDetailView extends BaseView {

    /**
     * giftType takes the codes above. GiftItemClickListener only ever passes 3001 or 3002.
     */
    void showGiftDetail(int giftType, ReceiveGiftList.ReceiveGiftBean giftBean);

    void exitWithToast();

    void showLoading();

    void hideLoading();

    void showLoadFailed();

    void onSendGiftSucceed();

    void onSendGiftFailed();
}
