/*
 * Opens GiftDetailActivity for one gift of the list, passing the gift as Gson JSON together with
 * its detail type.
 */
package com.prirarix.whistle.module.gift;

import android.content.Intent;
import android.view.View;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.whistle.common.entity.ReceiveGiftList;
import com.prirarix.whistle.common.utils.WhistleUtils;

/**
 * Opens the detail of a received or sent gift.
 */
final class GiftItemClickListener extends ContinuousClickListener {
    final MyGiftsFragment fragment;
    final ReceiveGiftList.ReceiveGiftBean gift;

    GiftItemClickListener(MyGiftsFragment fragment, ReceiveGiftList.ReceiveGiftBean gift) {
        this.fragment = fragment;
        this.gift = gift;
    }

    @Override
    public final void onContinuousClick(View v) {
        Intent intent = new Intent(this.fragment.activity, GiftDetailActivity.class);
        intent.putExtra("key_gift_detail_data", WhistleUtils.gson.toJson(this.gift));
        // 3002 marks a received gift and 3001 a sent one, following the fragment's received flag;
        // this listener never passes 3003.
        intent.putExtra("key_gift_detail_type", this.fragment.received ? 3002 : 3001);
        this.fragment.startActivity(intent);
    }
}
