/*
 * Shows a three-row gift home list whose rows open MyScoreActivity, MyGiftsActivity and
 * GiftStoreActivity in that order. Each row is a map from itemKeys to values, bound through
 * MultiLayoutAdapter, and itemBinder renders the score and unread-count text from shared
 * GiftHomeBean objects. The score and unread count arrive from a getScore request through
 * GiftHomeListener and updateHome, and later from two broadcasts. Every update changes the beans
 * or maps in place and then calls notifyDataSetChanged. The broadcast receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.prirarix.whistle.module.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.view.BasePresenter2;
import com.prirarix.baselib.widget.IphoneTitleBar;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.GiftHomeBean;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GiftHomeActivity extends SwipeBackActivity implements GiftHomeView {
    private ListView listView;
    private MultiLayoutAdapter adapter;

    // 列表数据
    private int[] itemLayoutIds = { R.layout.item_list_gift_home };
    /**
     * Paired by index with itemViewIds, so key i is bound to view id i; tv_item_txt and
     * tv_item_tips each appear twice, once for the bean and once for the show flag.
     */
    private String[] itemKeys = { "icon", "itemTitle", "txt", "tips", "itemClick", "showScore", "showTips" };
    private int[] itemViewIds = { R.id.iv_icon, R.id.tv_item_title, R.id.tv_item_txt, R.id.tv_item_tips, R.id.rl_item_gift_home, R.id.tv_item_txt, R.id.tv_item_tips };
    private List<Map<String, Object>> itemData;
    /**
     * Its length sets the row count (3), so resIconArray and itemClickListeners must have at least
     * as many entries or building the rows fails with an index error.
     */
    private final String titleArray[] = { "", "", "" };
    private final int resIconArray[] = { R.drawable.icon_score, R.drawable.icon_my_gift, R.drawable.icon_gift_shop };
    private List<GiftHomeBean> homeBeans;
    private List<View.OnClickListener> itemClickListeners;

    @Override
    public BasePresenter2 initPresenter() {
        return new GiftHomePresenter<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIphoneTitle("");
        homeBeans = new ArrayList<GiftHomeBean>();
        itemData = new ArrayList<Map<String,Object>>();
        // One bean per row; rows 0 and 1 later receive the score and unread count, and row 2 keeps
        // an empty bean.
        for (int i = 0; i < titleArray.length; i++) {
            homeBeans.add(new GiftHomeBean());
        }
        itemClickListeners = new ArrayList<View.OnClickListener>();
        itemClickListeners.add(scoreClickListener);
        itemClickListeners.add(giftClickListener);
        itemClickListeners.add(storeClickListener);

        for (int i = 0; i < homeBeans.size(); i++) {
            int padding = UiUtils.dpToPx(this, 16.0F);
            // 最后一个列表的分割线撑满显示
            if (i == homeBeans.size() - 1) {
                padding = 0;
            }
            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put(itemKeys[0], resIconArray[i]);
            dataMap.put(itemKeys[1], titleArray[i]);
            // The same bean object backs both the text and the tips entries, so changing its
            // fields and calling notifyDataSetChanged is enough to update the row.
            dataMap.put(itemKeys[2], homeBeans.get(i));
            dataMap.put(itemKeys[3], homeBeans.get(i));
            dataMap.put(itemKeys[4], itemClickListeners.get(i));
            // 第一项展示分数，其他的展示未读的tips
            dataMap.put(itemKeys[5], i == 0);
            // Every row starts with showTips false; only row 1 is ever updated later, from
            // updateHome or the unread broadcast.
            dataMap.put(itemKeys[6], false);
            dataMap.put("divider_padding", padding);
            itemData.add(dataMap);
        }
        
        listView = new ListView(this);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setDivider(null);
        listView.setMotionEventSplittingEnabled(false);
        listView.setHeaderDividersEnabled(false);
        listView.setFooterDividersEnabled(false);
        listView.setSelector(R.color.transparent);
        //适配器创建
        Map<Integer, String[]> layoutDataKeys = new HashMap<Integer, String[]>();
        layoutDataKeys.put(itemLayoutIds[0], itemKeys);
        Map<Integer, int[]> layoutIdKeys = new HashMap<Integer, int[]>();
        layoutIdKeys.put(itemLayoutIds[0], itemViewIds);
        adapter = new MultiLayoutAdapter(this, itemData, itemLayoutIds, layoutDataKeys, layoutIdKeys, ImageLoaderUtils.defaultOptions);
        // The binder is set before the adapter is attached, so the first rows are drawn with it.
        adapter.viewBinder = itemBinder;
        listView.setAdapter(adapter);
        setContentView(listView);

        // 加载数据
        GiftHomePresenter presenter = (GiftHomePresenter) mPresenter;
        // The presenter is wrapped in GiftHomeListener for the score request; updateHome is where
        // the result shows up in the list.
        WhistleHttpApi.getInstance().getScore(new GiftHomeListener(presenter));
        // 注册广播接收者
        BroadcastUtils.registerReceiver(unreadReceiver,
                                "com.prirarix.whistle.action_gift_unread_count_changed",
                                "com.prirarix.whistle.action_my_score_changed");
    }

    // ==================================================
    // GiftHomeView
    // ==================================================
    @Override
    public final void updateHome(GiftHomeBean homeData) {
        homeBeans.get(0).setScore(homeData.getScore());
        homeBeans.get(1).setUnread_count(homeData.getUnread_count());
        // Tips show only for a positive count, e.g. 0 keeps them hidden.
        itemData.get(1).put(itemKeys[6], homeData.getUnread_count() > 0);
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void showMessage() {
        ToastUtils.show("");
    }

    // ==================================================
    // IphoneTitle
    // ==================================================
    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    @Override
    protected View createRightView() {
        // 16dp of horizontal padding on each side of the icon button.
        View rightView = IphoneTitleBar.createIconButton(this, WhistleIconFont.Icon.ico_gift_info);
        rightView.setPadding(UiUtils.dpToPx(this, 16.0F),
                             0,
                             UiUtils.dpToPx(this, 16.0F),
                             0);
        rightView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, GiftIntroActivity.class);
                startActivity(intent);
            }
        });
        return rightView;
    }

    private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirarix.whistle.action_gift_unread_count_changed".equals(action)) {
                // A missing extra reads as -1 and is ignored; any other value updates row 1, where
                // 0 turns showTips off.
                int unreadCount = intent.getIntExtra("data", -1);
                if (unreadCount != -1) {
                    itemData.get(1).put(itemKeys[6], unreadCount != 0);
                    homeBeans.get(1).setUnread_count(unreadCount);
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.prirarix.whistle.action_my_score_changed".equals(action)) {
                int score = intent.getIntExtra("data", -1);
                if (score != -1) {
                    // The broadcast carries the score as an int, while the bean stores it as a
                    // string.
                    homeBeans.get(0).setScore(String.valueOf(score));
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    private android.view.View.OnClickListener scoreClickListener = new ContinuousClickListener() {
        @Override
        public void onContinuousClick(View v) {
            Intent intent = new Intent(GiftHomeActivity.this, MyScoreActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener giftClickListener = new ContinuousClickListener() {
        @Override
        public void onContinuousClick(View v) {
            Intent intent = new Intent(GiftHomeActivity.this, MyGiftsActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener storeClickListener = new ContinuousClickListener() {
        @Override
        public void onContinuousClick(View v) {
            Intent intent = new Intent(GiftHomeActivity.this, GiftStoreActivity.class);
            startActivity(intent);
        }
    };

    private MultiLayoutAdapter.ViewBinder itemBinder = new MultiLayoutAdapter.ViewBinder() {
        @Override
        public final boolean setViewValue(View view, Object data, Object textRepresentation) {
            boolean isParse = true;
            switch (view.getId()) {
                case R.id.tv_item_txt: {
                    if (data instanceof GiftHomeBean) {
                        String score = ((GiftHomeBean) data).getScore();
                        ((TextView) view).setText(score);
                    } else {
                        isParse = false;
                    }
                    break;
                }
                case R.id.tv_item_tips: {
                    if (data instanceof GiftHomeBean) {
                        // Counts above 99 are capped, e.g. 150 shows "99+" and 7 shows "7".
                        String tips = ((GiftHomeBean) data).getUnread_count() > 99
                                    ? "99+"
                                    : Integer.toString(((GiftHomeBean) data).getUnread_count());
                        ((TextView) view).setText(tips);
                    } else {
                        isParse = false;
                    }
                    break;
                }
                default: {
                    isParse = false;
                    break;
                }
            }
            return isParse;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so that no broadcast reaches this activity after
        // it is destroyed.
        BroadcastUtils.unregisterReceiver(unreadReceiver);
    }
}
