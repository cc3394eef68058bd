package com.prirarix.whistle.module.gift;

import com.prirarix.baselib.view.BaseView;
import com.prirarix.whistle.common.entity.GiftHomeBean;

/**
 * The gift home: the user's score and the count of unread received gifts.
 */
public interface GiftHomeView extends BaseView {

    void updateHome(GiftHomeBean homeData);

    /**
     * Shown when the home reply is missing or not ok.
     */
    void showMessage();
}
