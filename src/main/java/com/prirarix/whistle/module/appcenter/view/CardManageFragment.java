/*
 * Shows the user's cards in two sections, cards already added and cards that can still be added,
 * and lets each row move between them through add and delete requests. loadCards chains two
 * requests, the added list and then the unadded list, to fill addedApps and availableApps.
 * refreshList then rebuilds the flat items list that MultiLayoutAdapter displays. Button callbacks
 * edit the same two lists in place and call refreshList again, so those lists are the single
 * source for the rows. A broadcast receiver reloads when cards change elsewhere, and cardsChanged
 * records any change so onDestroy can send one broadcast of its own.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.CardListResultBean;
import com.prirarix.whistle.common.http.CardRequests;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.CardPopupHelper;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 卡片管理
 */
public class CardManageFragment extends BaseFragment {

    /**
     * Row types stored under "itemType"; each value matches the position of its layout (card row
     * or more row) in layoutIds.
     */
    private final int TYPE_CARD = 0;
    private final int TYPE_MORE = 1;
    private CardManageActivity activity;
    private final String CARD_ID_KEY = "card_id";
    private View emptyView;
    /**
     * Row maps handed to the adapter. The list is created in createContentView and refilled by
     * refreshList, so refreshList needs createContentView to have run first.
     */
    private List<Map<String, Object>> items = null;
    List<AppBean> addedApps = new ArrayList<AppBean>();
    private List<AppBean> availableApps = new ArrayList<AppBean>();
    private FanrRefreshListView listView;
    private MultiLayoutAdapter adapter = null;
    /**
     * Set by every local or broadcast change and read only in onDestroy.
     */
    private boolean cardsChanged;
    /**
     * Sort value for the next card to add: one below the sort of the last added card, so a last
     * sort of 30001 gives 30000. It keeps its previous value when the added list comes back empty.
     */
    int nextSort = 0;
    private int[] layoutIds = new int[] { R.layout.item_card_manage, R.layout.item_card_manage_more };
    /**
     * Parallel to viewIds: each key's value is bound to the view id at the same index. Keys 2 and
     * 3 both target btn_card_add, one with the click listener and one with the Boolean that the
     * viewBinder turns into the selected state. Key 5 carries the isLast flag for the divider.
     */
    private String[] itemKeys = new String[] { "IMAGE_HEAD_PATH", "card_name", "btn_card_add", "card_add_status", "item_click", "item_divider" };
    private int[] viewIds = new int[] { R.id.card_icon, R.id.card_name, R.id.btn_card_add, R.id.btn_card_add, R.id.container, R.id.v_item_divider };
    /**
     * Both actions trigger the same quiet reload; the second is the one CardSortActivity sends
     * after a successful save. Setting cardsChanged here makes onDestroy broadcast even when the
     * change came from another screen.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.prirarix.whistle.action_card_add_state_changed")) {
                loadCards(false);
                cardsChanged = true;
            }
            if (intent.getAction().equals("com.prirarix.whistle.action_receive_card_sort_edit")) {
                loadCards(false);
                cardsChanged = true;
            }
        }
    };

    // Returns the last app in the list with the same app id, or null
    private static AppBean findApp(List<AppBean> apps, AppBean app) {
        // Matching is by app id, not object identity, because a reload fills the lists with new
        // AppBean objects while older row listeners still hold the old ones.
        AppBean found = null;
        for (AppBean candidate : apps) {
            if (app.getApp_id().equals(candidate.getApp_id())) {
                found = candidate;
            }
        }
        return found;
    }

    /**
     * Rebuilds every row from the two lists. When both lists are empty it hides the right view and
     * calls setLoadingProgress(0) instead of adding rows. Otherwise the rows are the added cards,
     * then one TYPE_MORE row if any card can be added, then those cards. For example, 2 added and
     * 1 available give 4 rows, and the second and fourth carry isLast true.
     */
    private void refreshList() {
        if (ListUtils.isEmpty(this.addedApps) && ListUtils.isEmpty(this.availableApps)) {
            this.activity.setRightViewVisible(false);
            setLoadingProgress(0);
        } else {
            this.activity.setRightViewVisible(true);

            showContent();

            this.items.clear();

            if (!ListUtils.isEmpty(this.addedApps)) {
                for (int i = 0; i < this.addedApps.size(); ++i) {
                    AppBean card = this.addedApps.get(i);
                    // Only the last card of each section gets isLast true.
                    if (i == this.addedApps.size() - 1)
                        this.items.add(createCardItem(card, true));
                    else
                        this.items.add(createCardItem(card, false));
                }
            }

            // Enabled only when at least two cards are added.
            this.activity.setRightViewEnable(this.addedApps.size() > 1);

            if (!ListUtils.isEmpty(this.availableApps)) {
                Map map = new HashMap();
                map.put("itemType", TYPE_MORE);
                this.items.add(map);
            }

            if (!ListUtils.isEmpty(this.availableApps)) {
                for (int i = 0; i < this.availableApps.size(); ++i) {
                    AppBean card = this.availableApps.get(i);
                    if (i == this.availableApps.size() - 1)
                        this.items.add(createCardItem(card, true));
                    else
                        this.items.add(createCardItem(card, false));
                }
            }
            // The empty header shows when nothing is added but available cards exist; the case
            // where both lists are empty never reaches this line.
            if (ListUtils.isEmpty(this.addedApps))
                this.emptyView.setVisibility(View.VISIBLE);
            else
                this.emptyView.setVisibility(View.GONE);

            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a CardManageActivity; any other activity throws
        // ClassCastException here.
        this.activity = (CardManageActivity) activity;
        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // whole attached lifetime, not only while the view exists.
        BroadcastUtils.registerReceiver(this.receiver, "com.prirarix.whistle.action_card_add_state_changed", "com.prirarix.whistle.action_receive_card_sort_edit");
    }

    /**
     * z chooses whether a missing network is reported with a toast. The first load and reloads
     * from broadcasts pass false.
     */
    public final void loadCards(boolean z) {
        if (!WhistleUtils.checkNetworkQuietly(this.hostActivity, this.activity.getAnanLoadingView())) {
            if (z) {
                ToastUtils.show(this.hostActivity, R.string.network_Unavailable);
            }
        } else {
            this.activity.dismissLoadingView();
            this.activity.setLoadingViewState(1);
            // The unadded request starts only after the added response is handled, so addedApps is
            // settled before the consumer calls refreshList. A failed added response leaves
            // addedApps unchanged, but the unadded list is still fetched.
            CardRequests.getAddedCards().flatMap(new Function<DataObject, Observable<DataObject>>() {
                @Override
                public final Observable<DataObject> apply(DataObject dataObject) throws Exception {
                    if (dataObject.isOk()) {
                        List<AppBean> list_data = ((CardListResultBean) dataObject.getData()).getList_data();
                        if (!ListUtils.isEmpty(list_data)) {
                            CardManageFragment.this.addedApps.clear();
                            for (AppBean appBean : list_data) {
                                appBean.setIsAddCard(true);
                                CardManageFragment.this.addedApps.add(appBean);
                            }
                            // The sort of the last added card minus one becomes nextSort.
                            CardManageFragment.this.nextSort = (CardManageFragment.this.addedApps.get(CardManageFragment.this.addedApps.size() - 1)).getSort() - 1;
                        } else {
                            CardManageFragment.this.addedApps.clear();
                        }
                    }
                    return CardRequests.getUnaddedCards();
                }
            }).subscribe(new Consumer<DataObject>() {
                @Override
                public final void accept(DataObject dataObject) throws Exception {
                    // Rows refresh only when the unadded response succeeds, so on failure the
                    // screen keeps its old rows even if addedApps changed above.
                    if (dataObject.isOk()) {
                        List<AppBean> list_data = ((CardListResultBean) dataObject.getData()).getList_data();
                        CardManageFragment.this.availableApps.clear();
                        CardManageFragment.this.availableApps.addAll(list_data);
                        CardManageFragment.this.refreshList();
                        CardManageFragment.this.activity.dismissLoadingView();
                    } else if (408 == dataObject.getStatus()) {
                        // 请求超时
                        CardManageFragment.this.activity.setLoadingViewState(5);
                    } else {
                        ToastUtils.show(dataObject.getMsg());
                        CardManageFragment.this.activity.dismissLoadingView();
                    }
                }
            });
        }
    }

    @Override
    public final View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View inflate = layoutInflater.inflate(R.layout.fragment_card_manage_layout, null);
        this.listView = (FanrRefreshListView)inflate.findViewById(R.id.service_lv);
        FanrRefreshListView fanrRefreshListView = this.listView;
        View inflate2 = LayoutInflater.from(this.hostActivity).inflate(R.layout.head_vew_card_manage, null);
        this.emptyView = inflate2.findViewById(R.id.head_empty_view);
        // The header is added before setAdapter, which older ListView versions require.
        fanrRefreshListView.addHeaderView(inflate2);
        HashMap hashMap = new HashMap();
        HashMap hashMap2 = new HashMap();
        // The card layout binds all item keys; the more layout binds none and shows only its
        // static content.
        hashMap.put(this.layoutIds[0], this.itemKeys);
        hashMap.put(this.layoutIds[1], new String[0]);
        hashMap2.put(this.layoutIds[0], this.viewIds);
        hashMap2.put(this.layoutIds[1], new int[0]);
        this.items = new ArrayList();
        this.adapter = new MultiLayoutAdapter(this.hostActivity, this.items, this.layoutIds, hashMap, hashMap2, ImageLoaderUtils.defaultOptions);
        this.adapter.viewBinder = new MultiLayoutAdapter.ViewBinder() {
            @Override
            public final boolean setViewValue(View view, Object obj, Object obj2) {
                // Returning true marks the view as handled here; false leaves it to the adapter's
                // default binding.
                if (view.getId() == R.id.btn_card_add && (obj instanceof Boolean)) {
                    view.setSelected(((Boolean) obj).booleanValue());
                    return true;
                } else if (view.getId() == R.id.v_item_divider && (obj instanceof Boolean)) {
                    // A true isLast hides the divider.
                    view.setVisibility(((Boolean) obj).booleanValue() ? View.GONE : View.VISIBLE);
                    return true;
                }
                return false;
            }
        };
        this.listView.setAdapter(this.adapter);
        // The first load is quiet: no toast when offline.
        loadCards(false);
        return inflate;
    }

    /**
     * Builds one card row. Its listeners close over this AppBean instance and keep using it after
     * a reload, so their callbacks look the card up by id before they edit the lists.
     */
    private Map<String, Object> createCardItem(final AppBean app, boolean isLast) {
        Map<String, Object> item = new HashMap<String, Object>();

        item.put(itemKeys[0], app.getIcon());
        item.put(itemKeys[1], app.getApp_name());
        item.put(itemKeys[2], new ContinuousClickListener(500) {
            @Override
            public final void onContinuousClick(View view) {
                // The card's current isAddCard flag picks delete or add. A statistics event is
                // logged as soon as each request is sent, whatever its outcome.
                if (WhistleUtils.checkNetworkWithToast(CardManageFragment.this.hostActivity)) {
                    CardManageFragment.this.setLoadingProgress(1);
                    if (app.isAddCard()) {
                        WhistleHttpApi.getInstance().delCard(app.getApp_id(), new DefaultResponseListener(CardManageFragment.this.loadingView) {

                            @Override
                            public final void onSuccess(HttpResponse2 httpResponse2) {
                                // If a reload already removed the card, nothing changes locally.
                                AppBean appBean = findApp(CardManageFragment.this.addedApps, app);
                                if (appBean != null) {
                                    CardManageFragment.this.addedApps.remove(appBean);
                                    // The flag flips, so the same object sends an add request the
                                    // next time.
                                    app.setIsAddCard(false);
                                    CardManageFragment.this.availableApps.add(app);
                                    CardManageFragment.this.refreshList();
                                    CardManageFragment.this.cardsChanged = true;
                                }
                                super.onSuccess(httpResponse2);
                            }

                            @Override
                            public final void onFailure(HttpResponse2 httpResponse2) {
                                // The content is restored before the failure is reported.
                                CardManageFragment.this.showContent();
                                // Status 60082 leads to a confirmation dialog; any other status
                                // falls back to the default failure handling in super.
                                if (((DataObject)httpResponse2.data).getStatus() == 60082) {
                                    final AppBean appBean = findApp(CardManageFragment.this.addedApps, app);
                                    if (appBean != null) {
                                        DisplayUtils.confirmAppDisable(CardManageFragment.this.activity, app.getApp_id(), new ContinuousClickListener() {
                                            @Override
                                            public final void onContinuousClick(View clickedView) {
                                                // Removal happens only after the user confirms, and
                                                // the card is dropped without being moved to the
                                                // available list.
                                                CardManageFragment.this.addedApps.remove(appBean);
                                                CardManageFragment.this.refreshList();
                                                CardManageFragment.this.cardsChanged = true;
                                            }
                                        });
                                    }
                                } else {
                                    super.onFailure(httpResponse2);
                                }
                            }
                        });
                        StatisticsUtils.onCountEvent(CardManageFragment.this.activity, "078", StatisticsUtils.buildAppParams(app.getApp_name()));
                    } else {
                        // The card is sent with nextSort, one below the current last added card.
                        WhistleHttpApi.getInstance().addCard(app.getApp_id(), CardManageFragment.this.nextSort, new DefaultResponseListener(CardManageFragment.this.loadingView) {

                            @Override
                            public final void onSuccess(HttpResponse2 httpResponse2) {
                                if (findApp(CardManageFragment.this.availableApps, app) != null) {
                                    CardManageFragment.this.availableApps.remove(app);
                                    app.setIsAddCard(true);
                                    // For example, if nextSort is 30000 the card takes 30000, and
                                    // the recompute below sets nextSort to 29999.
                                    app.setSort(CardManageFragment.this.nextSort);
                                    CardManageFragment.this.addedApps.add(app);
                                    CardManageFragment.this.refreshList();
                                    CardManageFragment.this.cardsChanged = true;
                                    CardManageFragment.this.nextSort = CardManageFragment.this.addedApps.get(CardManageFragment.this.addedApps.size() - 1).getSort() - 1;
                                }
                                super.onSuccess(httpResponse2);
                            }

                            @Override
                            public final void onFailure(HttpResponse2 httpResponse2) {
                                CardManageFragment.this.showContent();
                                if (((DataObject)httpResponse2.data).getStatus() == 60082) {
                                    final AppBean appBean = findApp(CardManageFragment.this.availableApps, app);
                                    if (appBean != null) {
                                        DisplayUtils.confirmAppDisable(CardManageFragment.this.activity, appBean.getApp_id(), new ContinuousClickListener() {
                                            @Override
                                            public final void onContinuousClick(View clickedView) {
                                                // A confirmed removal drops the card from the
                                                // available list entirely.
                                                CardManageFragment.this.availableApps.remove(appBean);
                                                CardManageFragment.this.refreshList();
                                                CardManageFragment.this.cardsChanged = true;
                                            }
                                        });
                                    }
                                } else {
                                    super.onFailure(httpResponse2);
                                }
                            }
                        });

                        StatisticsUtils.onCountEvent(CardManageFragment.this.activity, "077", StatisticsUtils.buildAppParams(app.getApp_name()));
                    }
                }
            }
        });
        // The viewBinder reads this Boolean to set the button's selected state.
        item.put(itemKeys[3], app.isAddCard());
        item.put(itemKeys[4], new ContinuousClickListener(500) {
            @Override
            public final void onContinuousClick(View view) {
                // nextSort is passed, so the preview gets the same sort value the add button would
                // send.
                CardPopupHelper.showCardPreview(hostActivity, app, nextSort);
                StatisticsUtils.onCountEvent(activity, "080", StatisticsUtils.buildAppParams(app.getApp_name()));
            }
        });
        item.put(itemKeys[5], isLast);
        item.put("itemType", TYPE_CARD);
        item.put(CARD_ID_KEY, app.getApp_id());
        return item;
    }

    @Override
    public void onDestroy() {
        // One broadcast covers every change made while the fragment existed.
        if (cardsChanged)
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_card_add_state_changed_4_main");
        super.onDestroy();
        BroadcastUtils.unregisterReceiver(this.receiver);
    }
}
