/*
 * Shows a store of gifts in a paged three-column list with the user's current score, and opens
 * GiftDetailActivity when the user taps a gift the score can pay for. GiftListPresenter drives
 * loading and calls back through the GiftListView methods here. Those methods refill the shared
 * gifts list, set the score, or switch the loading view and the list footer. The score field is
 * set by showScore, read by the tap handler as the spending limit, and lowered by the broadcast
 * receiver after a send succeeds. onCreate must run bindViews before building the adapter and
 * listeners, and the receiver it registers is removed in onDestroy.
 */
package com.prirarix.whistle.module.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.view.BasePresenter2;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.GiftList;
import com.prirarix.whistle.common.entity.ReceiveGiftList;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.AdapterHelper;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.ViewHolderAdapter;

import java.util.ArrayList;
import java.util.List;

public class GiftStoreActivity extends SwipeBackActivity implements GiftListView {
    private TextView scoreText;
    private WhistleLoadingView loadingView;
    private FanrRefreshListView giftListView;

    /**
     * Renders the gifts list three to a row; showGifts refills the same list object, so the
     * adapter sees changes after notifyDataSetChanged.
     */
    private GiftGridAdapter gridAdapter;

    /**
     * Backing list shared with gridAdapter; its size also serves as the offset for the next page
     * request.
     */
    private List<GiftList.GiftBean> gifts = new ArrayList<>();
    /**
     * Keeps the shown score in step after a gift is sent: the sent price is subtracted, shown, and
     * broadcast again as the new score so listeners for the score change can update.
     */
    private BroadcastReceiver sendGiftReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("com.prirarix.whistle.action_send_gift_succeed".equals(intent.getAction())) {
                boolean isInReturn = intent.getBooleanExtra("isInReturn", false);
                int giftPrice = intent.getIntExtra("giftPrice", 0);
                // While score is still zero, for example before showScore has run, no subtraction
                // or broadcast happens.
                if (GiftStoreActivity.this.score != 0) {
                    // Example: a score of 120 and a giftPrice of 30 leave 90 in the header and in
                    // the broadcast.
                    score -= giftPrice;
                    scoreText.setText(String.valueOf(score));
                    BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_my_score_changed", Integer.valueOf(score));
                }
                // isInReturn defaults to false, so the store stays open unless the sender's intent
                // asks for it to close.
                if (isInReturn) {
                    GiftStoreActivity.this.finish();
                }
            }
        }
    };
    /**
     * Integer copy of the header score text; gift prices are compared against it on tap.
     */
    private int score;

    @Override
    public BasePresenter2 initPresenter() {
        return new GiftListPresenter<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_store);
        bindViews();

        setIphoneTitle("");

        // giftListView is only assigned inside bindViews, so this must come after it.
        gridAdapter = new GiftGridAdapter(this, gifts);
        giftListView.setAdapter(gridAdapter);
        giftListView.setLoadMoreListener(new FanrRefreshListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                ((GiftListPresenter) mPresenter).loadGifts(gifts.size());
            }
        });
        loadingView.listener = new WhistleLoadingView.ActionListener() {
            @Override
            public void onRetryClick() {
                ((GiftListPresenter) mPresenter).refresh();
            }

            @Override
            public void onEmptyClick(View v) {

            }
        };

        // Paired with the unregister call in onDestroy; the anonymous receiver holds a reference
        // to this activity, so it must not outlive it.
        BroadcastUtils.registerReceiver(sendGiftReceiver, "com.prirarix.whistle.action_send_gift_succeed");
        ((GiftListPresenter) mPresenter).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastUtils.unregisterReceiver(sendGiftReceiver);
    }

    protected void bindViews() {
        loadingView = (WhistleLoadingView) $(R.id.gift_loading_view);

        giftListView = (FanrRefreshListView) $(R.id.lv_gift_store);
        // The score text sits in a header view added to the list, so it has to be looked up on the
        // inflated header rather than through $.
        View header = LayoutInflater.from(this).inflate(R.layout.header_gift_store, null, false);
        scoreText = (TextView) header.findViewById(R.id.tv_current_score);
        giftListView.addHeaderView(header);
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    @Override
    public final void showGifts(List<GiftList.GiftBean> gifts) {
        // Replaces rather than appends, so each call must pass every gift to show, earlier pages
        // included.
        this.gifts.clear();
        this.gifts.addAll(gifts);
        gridAdapter.notifyDataSetChanged();
    }

    @Override
    public final void showScore(String score) {
        scoreText.setText(score);
        // Integer.valueOf throws NumberFormatException for text that is not a whole number, after
        // the header text has already changed.
        this.score = Integer.valueOf(score);
    }

    @Override
    public final void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setState(3);
    }

    @Override
    public final void showLoadMore() {
        loadingView.setVisibility(View.GONE);
        giftListView.loadMoreComplete();
    }

    @Override
    public final void showAllLoaded() {
        loadingView.setVisibility(View.GONE);
        giftListView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_NOT_SHOW_FOOTER_VIEW);
    }

    @Override
    public final void showLoadError() {
        // With nothing listed yet the loading view covers the screen in its failure state; once
        // gifts are shown they stay, and only the pending load-more is ended so it can be tried
        // again.
        if (gifts.isEmpty()) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setState(4);
        } else {
            // The extra toast is shown only when the network check returns true.
            if (WhistleUtils.checkNetworkWithToast((Context) this)) {
                showToast("");
            }
            giftListView.loadMoreComplete();
        }
    }

    @Override
    public final void showNetworkError() {
        // Same rule as showLoadError; network failures and other load failures are handled alike.
        if (gifts.isEmpty()) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setState(4);
        } else {
            if (WhistleUtils.checkNetworkWithToast((Context) this)) {
                showToast("");
            }
            giftListView.loadMoreComplete();
        }
    }

    @Override
    public final void showEmpty() {
        // Icon and title are set before the state switch so the empty screen shows them.
        loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
        loadingView.setEmptyTitle(R.string.empty_gift_list);
        loadingView.setState(0);
    }

    /**
     * Positions in this adapter are row numbers, and each row's gift indexes are derived from
     * them.
     */
    final class GiftGridAdapter extends ViewHolderAdapter {
        public GiftGridAdapter(Context context, List<GiftList.GiftBean> data) {
            super(context, data, R.layout.item_gift_store);
        }

        // Each row shows up to three gifts
        @Override
        public final int getCount() {
            // Rounds up: 7 gifts give 7 / 3 = 2 with remainder 1, so 3 rows; 6 gifts give exactly
            // 2.
            int count = super.getCount();
            return count % 3 == 0 ? count / 3 : count / 3 + 1;
        }

        @Override
        public final Object getItem(int position) {
            return getGift(position);
        }

        private GiftList.GiftBean getGift(int position) {
            // Indexes past the end yield null, which bindGiftPanel turns into a hidden cell; with
            // 7 gifts, row 2 asks for 6, 7 and 8 and gets one gift and two nulls.
            return super.getCount() <= position ? null : (GiftList.GiftBean) super.getItem(position);
        }

        @Override
        public final void bindView(int position, View view, AdapterHelper.ItemViewHolder holder) {
            // Each row binds gift indexes position*3, position*3+1 and position*3+2 into its three
            // cells.
            bindGiftPanel(holder.getView(R.id.sll_gift_panel_1),
                          holder.getImageView(R.id.iv_gift_pic_1),
                          holder.getTextView(R.id.tv_gift_name_1),
                          holder.getTextView(R.id.tv_gift_price_1),
                          holder.getView(R.id.divider_ver_1),
                          holder.getView(R.id.divider_hor_1),
                          getGift(position * 3));
            bindGiftPanel(holder.getView(R.id.sll_gift_panel_2),
                          holder.getImageView(R.id.iv_gift_pic_2),
                          holder.getTextView(R.id.tv_gift_name_2),
                          holder.getTextView(R.id.tv_gift_price_2),
                          holder.getView(R.id.divider_ver_2),
                          holder.getView(R.id.divider_hor_2),
                          getGift(position * 3 + 1));
            // The third cell passes no vertical divider because it is the last column;
            // bindGiftPanel skips a null divider.
            bindGiftPanel(holder.getView(R.id.sll_gift_panel_3),
                          holder.getImageView(R.id.iv_gift_pic_3),
                          holder.getTextView(R.id.tv_gift_name_3),
                          holder.getTextView(R.id.tv_gift_price_3),
                          null,
                          holder.getView(R.id.divider_hor_3),
                          getGift(position * 3 + 2));
        }

        private void bindGiftPanel(View panel, ImageView pic, TextView name, TextView price, View divider, View bottom, final GiftList.GiftBean gift) {
            // Empty cells are INVISIBLE rather than GONE so they keep their space and the other
            // cells stay in their columns; disabling them keeps a listener left from an earlier
            // bind from firing.
            if (gift == null) {
                panel.setVisibility(View.INVISIBLE);
                panel.setEnabled(false);
                if (divider != null) {
                    divider.setVisibility(View.INVISIBLE);
                }
                bottom.setVisibility(View.INVISIBLE);
            } else {
                // Visibility and enabled state are reset on every bind because a row view may be
                // reused after being hidden for a short last row.
                panel.setVisibility(View.VISIBLE);
                panel.setEnabled(true);
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                bottom.setVisibility(View.VISIBLE);

                ImageLoaderUtils.displayImage(pic, gift.getImage(), ImageLoaderUtils.defaultOptions);
                name.setText(gift.getName());
                price.setText(gift.getPrice());

                // A new listener captures this cell's gift and replaces any listener the reused
                // view held.
                panel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks against the score at tap time, so deductions from the receiver
                        // apply to later taps; a price equal to the score is allowed.
                        if (Integer.valueOf(gift.getPrice()) > score) {
                            showToast(R.string.hint_score_not_enough);
                        } else {
                            ReceiveGiftList.ReceiveGiftBean giftData = new ReceiveGiftList.ReceiveGiftBean();
                            giftData.setGiftInfo(gift);

                            // The receiver extra is optional; without it the detail data carries
                            // only the gift info.
                            String receiverJson = getIntent().getStringExtra("key_gift_detail_receiver");
                            if (receiverJson != null) {
                                giftData.setSu_info(WhistleUtils.gson.fromJson(receiverJson, UserBean.class));
                            }

                            // The gift and optional receiver travel as one JSON string, with 3003
                            // passed as the detail type value.
                            Intent toGiftDetail = new Intent(GiftStoreActivity.this, GiftDetailActivity.class);
                            toGiftDetail.putExtra("key_gift_detail_data", WhistleUtils.gson.toJson(giftData));
                            toGiftDetail.putExtra("key_gift_detail_type", 3003);
                            GiftStoreActivity.this.startActivity(toGiftDetail);
                        }
                    }
                });
            }
        }
    }
}
