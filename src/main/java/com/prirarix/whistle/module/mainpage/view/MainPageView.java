/*
 * Builds a home screen in one ListView: a carousel banner as the header, then a "top" section of
 * favorite apps, then the user's cards, and a card-manager footer. Loaders fetch favorites, cards
 * and the gallery; showFavorites and showCards turn the results into row maps in topItems and
 * cardItems, and refreshList merges them into displayItems, which the MultiLayoutAdapter renders
 * with adapterListener binding the custom views. Each loader callback decrements the shared
 * pendingRequests counter so the swipe-refresh spinner stops after the last reply. When a request
 * fails, the last good reply cached as JSON in preferences is shown instead. Broadcasts and the
 * NativeAppManager listener registered in onCreate trigger partial reloads until onDestroy removes
 * them.
 */
package com.prirarix.whistle.module.mainpage.view;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.view.BaseActivity;
import com.prirarix.baselib.widget.IphoneTitleBar;
import com.prirarix.baselib.widget.PopupGuide;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.db.GuidePrefs;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.app.AppBaseFragment;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.AuthorityListBean;
import com.prirarix.whistle.common.entity.CardListResultBean;
import com.prirarix.whistle.common.entity.CustomTitleBarBean;
import com.prirarix.whistle.common.entity.GetAllFavoriteResultBean;
import com.prirarix.whistle.common.entity.GetAllSchoolAppResultBean;
import com.prirarix.whistle.common.entity.GetCarouselGalleryResultBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.entity.UserLoginResult;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.listener.AppCollectClickListener;
import com.prirarix.whistle.common.listener.AppItemClickListener;
import com.prirarix.whistle.common.manager.CardCacheManager;
import com.prirarix.whistle.common.manager.NativeAppManager;
import com.prirarix.whistle.common.manager.NewAppManager;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.CardPopupHelper;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.adapter.ItemViewDelegates;
import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;
import com.prirarix.whistle.common.utils.adapter.base.MultiItemTypeAdapter;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.ADBanner.ADBannerView;
import com.prirarix.whistle.common.widget.CardView.CardView;
import com.prirarix.whistle.common.widget.CardView.ExpandableCardContentView;
import com.prirarix.whistle.common.widget.MainAppItemView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.whistle.module.appcenter.view.AppCenterActivity;
import com.prirarix.whistle.module.appcenter.view.CardManageActivity;
import com.prirarix.whistle.module.contact.view.ContactsActivity;
import com.prirarix.whistle.module.mainpage.HomePageRefresher;
import com.prirarix.whistle.module.notice.view.NoticePublishActivity;
import com.prirarix.whistle.module.qrcode.view.QRDecodeActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener only for the "manage cards" row in the list footer, which showCards
 * wires to this instance.
 */
public final class MainPageView extends AppBaseFragment implements View.OnClickListener {
    /**
     * Synthetic app-center tile that buildAppSection appends to the favorites grid. It stays null
     * until the first non-empty favorites result, which is why the broadcast handlers check it
     * before changing its new-app counter.
     */
    private AppBean appCenterBean;
    /**
     * Header carousel. onResume starts its rotation and onPause clears its handler, so it only
     * cycles while the page is in front.
     */
    ADBannerView adBanner;
    private NativeAppManager nativeAppManager;
    private NewAppManager newAppManager;
    // Number of requests in flight; the refresh indicator stops when it drops to zero.
    public int pendingRequests;
    /**
     * Last favorites reply. shouldShowRecommend reads this field rather than its caller's
     * argument, so it must be assigned before the recommend strip is built; the settings broadcast
     * also rebuilds the strip from it without a new request.
     */
    private GetAllFavoriteResultBean favoriteResult;
    /**
     * Title-bar button that toggles the "more" popup. It is also the anchor for the first-run
     * guide in onResume.
     */
    private View titleRightPanel;
    /**
     * Backing list handed to the adapter in createContentView. It is cleared and refilled in place
     * rather than replaced, so the adapter keeps seeing the same list object.
     */
    private List<Map<String, Object>> displayItems = new ArrayList();
    /**
     * Adapter of the horizontal recommend strip. The binder assigns it when the strip is bound,
     * and updateCollectionState uses it to redraw the add buttons.
     */
    private RecyclerView.Adapter recommendAdapter;
    /**
     * Rows above the cards, in this order: the optional recommend strip at index 0, the "my apps"
     * title row, then either the empty-favorites row or the app rows followed by the app-store
     * row.
     */
    private List<Map<String, Object>> topItems = new ArrayList();
    /**
     * One map per card, rebuilt from scratch by showCards. refreshList appends these after
     * topItems.
     */
    private List<Map<String, Object>> cardItems = new ArrayList();
    private SwipeRefreshLayout swipeRefreshLayout;
    private MultiLayoutAdapter mainAdapter;
    private ListView listView;
    private View headerView;
    private View footerView;
    private LayoutInflater inflater;
    private View rootView3;
    /**
     * The "itemType" values put into row maps (0 app row, 1 recommend, 2 card, 4 empty, 5 app
     * store, 6 my-apps title) match the positions of these layouts. createContentView keys both
     * binding maps by these layouts.
     */
    private int[] itemLayouts = new int[]{R.layout.item_list_main_app, R.layout.item_recommend_app, R.layout.item_list_main_card, R.layout.divider_list_title, R.layout.empty_view_collection_app, R.layout.item_main_app_store, R.layout.item_main_my_app_title};
    /**
     * The my-apps title layout binds nothing from its map, so its key and id arrays are empty.
     */
    private String[] myAppTitleKeys = new String[0];
    private int[] myAppTitleIds = new int[0];
    /**
     * Each keys array below is registered for the same layout as the ids array that follows it, in
     * matching order: the value stored under a key is bound to the view with the id at the same
     * position.
     */
    private String[] rowKeys = new String[]{"rowData", "showBottomPadding"};
    private int[] rowIds = new int[]{R.id.app_item_main, R.id.v_main_app_bottom_padding};
    private String[] appStoreKeys = new String[]{"click", "appStoreDivider"};
    private int[] appStoreIds = new int[]{R.id.ll_item_main_app_store, R.id.v_divider_main_app_store};
    /**
     * "showRecDivider" is always set to true by updateDividers. "menuClick" holds the listener
     * that opens the strip's card menu.
     */
    private String[] recommendKeys = new String[]{"recommendList", "menuClick", "showRecDivider"};
    private int[] recommendIds = new int[]{R.id.rv_recommend_list, R.id.iv_recommend_app_menu, R.id.v_divider_recommend_card};
    private String[] cardKeys = new String[]{"appInfo", "cardDivider"};
    private int[] cardIds = new int[]{R.id.cv_item_main, R.id.v_divider_card};
    private String[] titleKeys = new String[]{"title", "bgColor"};
    private int[] titleIds = new int[]{R.id.list_divider_tv_title, R.id.list_divider_ll_title};
    private String[] emptyKeys = new String[]{"emptyClick", "emptyDivider"};
    private int[] emptyIds = new int[]{R.id.ll_empty_app_store, R.id.v_divider_empty_my_app};
    /**
     * Custom binding for views the adapter cannot fill alone. Returning true means the view was
     * fully handled here; false leaves the view to the adapter's default binding.
     */
    private MultiLayoutAdapter.ViewBinder adapterListener = new MultiLayoutAdapter.ViewBinder() {
        @Override
        public final boolean setViewValue(View view, Object obj, Object obj2) {
            // An app row always has four slots. Slots past the end of the row's list are set
            // INVISIBLE rather than GONE, so they keep their space and the grid stays aligned. For
            // example, 6 apps give a second row of 2, so slots 2 and 3 are hidden.
            if (view.getId() == R.id.app_item_main && (obj instanceof List)) {
                MainAppItemView mainAppItemView = (MainAppItemView) view;
                List list = (List) obj;
                for (int i = 0; i < 4; i++) {
                    RelativeLayout itemLayout = (RelativeLayout) mainAppItemView.findViewById(MainAppItemView.itemIds[i]);
                    if (i >= list.size()) {
                        itemLayout.setVisibility(4);
                    } else {
                        itemLayout.setVisibility(0);
                        AppBean appBean = (AppBean) list.get(i);
                        ImageView imageView2 = (ImageView) itemLayout.findViewById(R.id.iv_item_app_head);
                        ImageView imageView = (ImageView) itemLayout.findViewById(R.id.iv_item_app_new);
                        ((TextView) itemLayout.findViewById(R.id.tv_item_app_name)).setText(appBean.getApp_name());
                        // The app-center tile takes its icon from a local resource and shows the
                        // red dot while its new-app count is above zero. Loading a null image into
                        // the icon view keeps a recycled view from showing a remote icon left over
                        // from another app.
                        if ("app_center".equals(appBean.getType())) {
                            imageView.setVisibility(appBean.getIsNewApp() > 0 ? 0 : 8);
                            imageView.setImageResource(R.drawable.icon_main_app_red_dot);
                            imageView2.setBackgroundResource(AppBean.iconRes);
                            ImageLoader.getInstance().displayImage(null, imageView2);
                        } else {
                            imageView.setVisibility(8);
                            imageView.setImageResource(R.drawable.icon_main_app_new);
                            imageView2.setBackgroundResource(0);
                            ImageLoaderUtils.displayImage(imageView2, appBean.getIcon(), ImageLoaderUtils.appIconOptions);
                        }
                        // Click and long-click handlers are set again on every bind because row
                        // views are recycled across different apps.
                        itemLayout.setOnClickListener(new AppItemClickListener((BaseActivity) mainAppItemView.context, appBean));
                        itemLayout.setOnLongClickListener(mainAppItemView.longPressListener);
                    }
                }
                return true;
            } else if (view.getId() == R.id.cv_item_main && (obj instanceof AppBean)) {
                final AppBean appBean2 = (AppBean) obj;
                CardView cardView = (CardView) view;
                cardView.bindApp(appBean2);
                cardView.expandListener = new ExpandableCardContentView.ExpandListener() {
                    @Override
                    public final void onToggleExpand() {
                        appBean2.setExpand(!appBean2.isExpand());
                        MainPageView.this.mainAdapter.notifyDataSetChanged();
                    }
                };
                return true;
            } else if (view.getId() == R.id.list_divider_ll_title && (obj instanceof String)) {
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse.
                view.setBackgroundColor(Color.parseColor((String) obj));
                return true;
            } else if (view.getId() != R.id.rv_recommend_list || !(obj instanceof List)) {
                return false;
            } else {
                // The current adapter is kept only when it already holds this exact list instance
                // (an identity check, not equals). A new favorites reply carries a new list, so it
                // gets a fresh horizontal layout manager (orientation 0) and a new adapter.
                RecyclerView recyclerView = (RecyclerView) view;
                MainPageView.this.recommendAdapter = recyclerView.getAdapter();
                if (MainPageView.this.recommendAdapter == null || obj != ((MultiItemTypeAdapter) MainPageView.this.recommendAdapter).getData()) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(MainPageView.this.activity, 0, false));
                    MainPageView.this.recommendAdapter = MainPageView.this.createRecommendAdapter((List) obj);
                    recyclerView.setAdapter(MainPageView.this.recommendAdapter);
                } else {
                    MainPageView.this.recommendAdapter.notifyDataSetChanged();
                }
                return true;
            }
        }
    };
    private View sendNoticeView;
    View morePopupButtonPanel;
    private Map<String, Object> recommendCard;
    private Map<String, Object> emptyCard;
    private Map<String, Object> appStoreCard;
    PopupWindow morePopup;
    private boolean guideShown;
    /**
     * Reacts to app-wide broadcasts registered in onCreate. Each action either reloads from the
     * server or patches the rows already built and redraws them.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("com.prirarix.whistle.action_receive_service_manager_edit".equals(intent.getAction())) {
                // With true, the favorites reload also rebuilds the recommend strip from the new
                // reply.
                MainPageView.this.loadFavoriteApps(true);
            } else if ("com.prirarix.whistle.action_card_add_state_changed_4_main".equals(intent.getAction())) {
                MainPageView.this.loadHomeCards();
            } else if ("com.prirarix.whistle.app_is_new_info_changed".equals(intent.getAction()) && MainPageView.this.appCenterBean != null) {
                // Each broadcast lowers the tile's new-app count by one. The red dot stays while
                // the count is above zero: a count of 2 falls to 1 and the dot still shows.
                MainPageView.this.appCenterBean.setNewApp(MainPageView.this.appCenterBean.getIsNewApp() - 1);
                MainPageView.this.mainAdapter.notifyDataSetChanged();
            } else if ("com.prirarix.whistle.action_receive_hide_card".equals(intent.getAction())) {
                // The "data" extra carries the card's app id. hideCard asks the server to delete
                // the card, and only a successful reply removes it locally.
                String str = (String) intent.getSerializableExtra("data");
                MainPageView.this.hideCard(str);
            } else if ("com.prirarix.whistle.action_receive_hide_recommend_app".equals(intent.getAction())) {
                // Stores state 111 together with the close time in seconds. shouldShowRecommend
                // later switches 111 back to 110 once the recommend list reports new apps.
                PreferenceUtils.putInt("SP_KEY_MAIN_RECOMMEND_STATE", 111);
                PreferenceUtils.putLong("sp_key_main_recommend_state_close_time", System.currentTimeMillis() / 1000L);
                MainPageView.this.removeRecommendSection();
            } else if ("RED_DOT_STATE_CHANGED".equals(intent.getAction()) && MainPageView.this.appCenterBean != null) {
                // Recomputes the dot from NewAppManager instead of counting down, setting the
                // count to exactly 1 or 0.
                MainPageView.this.appCenterBean.setNewApp(MainPageView.this.newAppManager.hasNewApps() ? 1 : 0);
                MainPageView.this.mainAdapter.notifyDataSetChanged();
            } else if ("com.prirarix.whistle.action_receive_recommend_app_setting_change".equals(intent.getAction())) {
                // State 112 always removes the strip. Any other state rebuilds it only when it is
                // not already in topItems; buildRecommendSection inserts at index 0, so a second
                // insert would show the strip twice.
                if (PreferenceUtils.getInt("SP_KEY_MAIN_RECOMMEND_STATE", 110) == 112) {
                    MainPageView.this.removeRecommendSection();
                } else if (MainPageView.this.recommendCard == null || MainPageView.this.topItems.indexOf(MainPageView.this.recommendCard) == -1) {
                    MainPageView.this.buildRecommendSection(MainPageView.this.favoriteResult);
                    MainPageView.this.refreshList();
                }
            } else if ("com.prirarix.whistle.action_receive_app_disable".equals(intent.getAction())) {
                MainPageView.this.loadFavoriteApps(true);
            }
        }
    };
    /**
     * Keeps the page in step with collect and status changes made elsewhere. Both handlers ignore
     * a null app id.
     */
    private NativeAppManager.AppStatusListener appListener = new NativeAppManager.AppStatusListener() {
        @Override
        public final void onCollectionChanged(String str, boolean z) {
            if (str != null) {
                // The strip's add buttons are updated at once. The reload then passes false so the
                // existing strip is reused, and its order does not jump while the user is adding
                // apps from it.
                MainPageView.this.updateCollectionState(str, z);
                MainPageView.this.loadFavoriteApps(false);
            }
        }

        @Override
        public final void onFollowChanged(AppBean appBean, boolean z) {
        }

        @Override
        public final void onAppStatusChanged(String str, boolean z) {
            if (str != null) {
                MainPageView.this.loadFavoriteApps(false);
            }
        }
    };
    /**
     * Toggles the popup: it opens only when none is showing, otherwise it dismisses the open one.
     * The statistics event is counted only on open.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (MainPageView.this.morePopup == null || !MainPageView.this.morePopup.isShowing()) {
                MainPageView.this.showMorePopup();
                StatisticsUtils.onCountEvent(MainPageView.this.activity, "020", StatisticsUtils.buildDomainParams());
                return;
            }
            MainPageView.this.morePopup.dismiss();
        }
    };
    /**
     * Shared by the app-store row and the empty-favorites row. Both open the app center.
     */
    private View.OnClickListener appCenterClickListener = new ContinuousClickListener(1000) {
        @Override
        public final void onContinuousClick(View view) {
            MainPageView.this.context.startActivity(new Intent(MainPageView.this.context, AppCenterActivity.class));
        }
    };

    /**
     * Add button in the recommend strip. After the base class updates the collection state, the
     * clicked button's selected state mirrors the app's new collection flag.
     */
    final class CollectAppListener extends AppCollectClickListener {
        public CollectAppListener(AppBean appBean, Context context, NativeAppManager nativeAppManager) {
            super(appBean, context, nativeAppManager);
        }

        @Override
        public final void updateCollectionState() {
            super.updateCollectionState();
            this.clickedView.setSelected(this.appBean.isCollection());
        }

        @Override
        public final void onCollectFailed(DataObject<Object> dataObject) {
            // Status 60082 shows a confirmation naming the app, and confirming it reloads
            // favorites with a rebuilt strip. Any other failure shows a toast with the server's
            // message.
            if (dataObject.getStatus() == 60082) {
                DisplayUtils.confirmAppDisable(MainPageView.this.context, this.appBean.getApp_id(), new ContinuousClickListener() {
                    @Override
                    public final void onContinuousClick(View view) {
                        MainPageView.this.loadFavoriteApps(true);
                    }
                });
                return;
            }
            ToastUtils.makeText(MainPageView.this.context.getString(R.string.operation_failed_with_reason, dataObject.getMsg()), 0).show();
        }
    }

    /**
     * The popup is inflated and wired once and reused afterwards. Later calls only refresh the
     * send-notice entry and replay the slide-in animation. The button panel starts with a negative
     * top margin equal to its own height, so it sits just above the visible area; the animator
     * then moves it down by that height. For a 300px panel, the margin is -300 and the translation
     * goes from 0 to 300.
     */
    private void showMorePopup() {
        if (this.morePopup == null) {
            View inflate = LayoutInflater.from(this.activity).inflate(R.layout.popup_first_page_more, null, false);
            // The popup spans the whole window (MATCH_PARENT both ways), so its background can
            // catch taps anywhere and close it.
            this.morePopup = new PopupWindow(inflate, -1, -1, false);
            this.morePopupButtonPanel = inflate.findViewById(R.id.popup_more_btn_panel);
            this.sendNoticeView = inflate.findViewById(R.id.ll_send_notice);
            View findViewById = inflate.findViewById(R.id.ll_start_chat);
            View findViewById2 = inflate.findViewById(R.id.ll_start_qrdecode);
            View findViewById3 = inflate.findViewById(R.id.ll_start_contacts);
            View findViewById4 = inflate.findViewById(R.id.pup_panel);
            int statusBarHeight = DisplayUtils.getStatusBarHeight(this.activity);
            int titleBarHeight = DisplayUtils.dpToPx(56.0f, this.activity);
            ((LinearLayout.LayoutParams) findViewById4.getLayoutParams()).setMargins(0, Build.VERSION.SDK_INT <= 21 ? titleBarHeight + statusBarHeight : titleBarHeight, 0, 0);
            this.sendNoticeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    MainPageView.this.startActivity(new Intent(MainPageView.this.activity, NoticePublishActivity.class));
                    MainPageView.this.morePopup.dismiss();
                    StatisticsUtils.onCountEvent(MainPageView.this.activity, "021", StatisticsUtils.buildDomainParams());
                }
            });
            findViewById.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Intent intent = new Intent(MainPageView.this.activity, ContactsActivity.class);
                    intent.putExtra("start_for", 1);
                    MainPageView.this.startActivity(intent);
                    MainPageView.this.morePopup.dismiss();
                    StatisticsUtils.onCountEvent(MainPageView.this.activity, "022", StatisticsUtils.buildDomainParams());
                }
            });
            findViewById2.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    MainPageView.this.startActivity(new Intent(MainPageView.this.activity, QRDecodeActivity.class));
                    MainPageView.this.morePopup.dismiss();
                    StatisticsUtils.onCountEvent(MainPageView.this.activity, "023", StatisticsUtils.buildDomainParams());
                }
            });
            findViewById3.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    MainPageView.this.startActivity(new Intent(MainPageView.this.activity, ContactsActivity.class));
                    MainPageView.this.morePopup.dismiss();
                    StatisticsUtils.onCountEvent(MainPageView.this.activity, "112", StatisticsUtils.buildDomainParams());
                }
            });
            // Tapping the translucent background anywhere outside the buttons closes the popup.
            inflate.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    MainPageView.this.morePopup.dismiss();
                }
            });
            // measure(0, 0) uses UNSPECIFIED specs, so the panel reports its natural height before
            // it has ever been laid out.
            this.morePopupButtonPanel.measure(0, 0);
            int panelHeight = this.morePopupButtonPanel.getMeasuredHeight();
            ((LinearLayout.LayoutParams) this.morePopupButtonPanel.getLayoutParams()).topMargin = -panelHeight;
            // Style 0 turns off the window animation, so only the panel's slide below is visible.
            this.morePopup.setAnimationStyle(0);
        }
        // The send-notice entry follows the permission flag on every open. If its visibility
        // changed, the panel height changed too, so the margin is measured again; otherwise the
        // panel would start partly visible or slide too far.
        int oldVisibility = this.sendNoticeView.getVisibility();
        this.sendNoticeView.setVisibility(this.application.canSendNotice ? 0 : 8);
        if (oldVisibility != this.sendNoticeView.getVisibility()) {
            this.morePopupButtonPanel.measure(0, 0);
            int panelHeight = this.morePopupButtonPanel.getMeasuredHeight();
            ((LinearLayout.LayoutParams) this.morePopupButtonPanel.getLayoutParams()).topMargin = -panelHeight;
        }
        this.morePopup.setOutsideTouchable(true);
        // Shown at 0,0 over the activity's content view. The cast assumes the host is
        // MainActivity.
        this.morePopup.showAtLocation(((MainActivity) this.activity).getContentView(), 0, 0, 0);
        // Captured as final for the listener. It matches the height used for the negative margin,
        // so the panel ends exactly in place.
        final int measuredHeight = this.morePopupButtonPanel.getMeasuredHeight();
        ValueAnimator ofFloat = ValueAnimator.ofFloat(0.0f, 1.0f);
        ofFloat.setDuration(200L);
        ofFloat.setInterpolator(new DecelerateInterpolator());
        ofFloat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                MainPageView.this.morePopupButtonPanel.setTranslationY(((Float) valueAnimator.getAnimatedValue()) * ((float) measuredHeight));
            }
        });
        ofFloat.start();
    }

    /**
     * A single delegate handles every item (isForItem always returns true). The first item gets a
     * 12dp left margin and the rest 6dp, so the strip starts with a wider inset.
     */
    private RecyclerView.Adapter createRecommendAdapter(List list) {
        MultiItemTypeAdapter adapter = new MultiItemTypeAdapter(this.activity, list);
        adapter.addItemViewDelegate(new ItemViewDelegates.ItemViewDelegate() {
            @Override
            public final void bindItem(ItemViewHolder itemViewHolder, Object item, int i) {
                AppBean appBean = (AppBean) item;
                LinearLayout linearLayout = (LinearLayout) itemViewHolder.getView(R.id.ll_recommend_app_root);
                ((RecyclerView.LayoutParams) linearLayout.getLayoutParams()).leftMargin = UiUtils.dpToPx(MainPageView.this.activity, i == 0 ? 12.0f : 6.0f);
                linearLayout.requestLayout();
                ImageLoaderUtils.displayImage((ImageView) itemViewHolder.getView(R.id.iv_recommend_app_icon), appBean.getIcon(), ImageLoaderUtils.appIconOptions);
                itemViewHolder.setText(R.id.tv_recommend_app_name, appBean.getApp_name());
                itemViewHolder.setSelected(R.id.btn_recommend_app_add, appBean.isCollection());
                itemViewHolder.setOnClickListener(R.id.ll_recommend_app_root, new AppItemClickListener(MainPageView.this.activity, appBean));
                // Each add button gets its own CollectAppListener bound to that app.
                itemViewHolder.setOnClickListener(R.id.btn_recommend_app_add, new CollectAppListener(appBean, MainPageView.this.activity, MainPageView.this.application.nativeAppManager));
            }

            @Override
            public final boolean isForItem(Object obj) {
                return true;
            }

            @Override
            public final int getLayoutId() {
                return R.layout.item_recommend_app_item;
            }
        });
        return adapter;
    }

    /**
     * Puts the recommend strip at the top of topItems, or clears recommendCard when there is no
     * reply, the strip is switched off, or the list is empty. Uncollected apps are moved ahead of
     * collected ones, keeping their relative order, by rewriting the reply's own list in place: [A
     * collected, B, C collected, D] becomes [B, D, A, C]. The card is added only when at least one
     * app is uncollected.
     */
    private void buildRecommendSection(GetAllFavoriteResultBean getAllFavoriteResultBean) {
        if (getAllFavoriteResultBean == null || !shouldShowRecommend()) {
            this.recommendCard = null;
            return;
        }
        GetAllSchoolAppResultBean recommend = getAllFavoriteResultBean.getRecommend();
        List list_data = recommend.getList_data();
        if (list_data == null || list_data.size() == 0) {
            this.recommendCard = null;
            return;
        }
        List arrayList = new ArrayList();
        List arrayList2 = new ArrayList();
        Iterator it = list_data.iterator();
        while (it.hasNext()) {
            AppBean appBean = (AppBean) it.next();
            if (appBean.isCollection()) {
                arrayList.add(appBean);
            } else {
                arrayList2.add(appBean);
            }
        }
        if (!arrayList2.isEmpty()) {
            // The reordered list is the same object held by favoriteResult, so a later rebuild
            // from that field starts from this order.
            list_data.clear();
            list_data.addAll(arrayList2);
            list_data.addAll(arrayList);
            View.OnClickListener menuClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    CardPopupHelper.showCardMenu(MainPageView.this.activity, view, null, 1);
                }
            };
            this.recommendCard = new HashMap();
            this.recommendCard.put(this.recommendKeys[0], list_data);
            this.recommendCard.put(this.recommendKeys[1], menuClickListener);
            this.recommendCard.put("itemType", Integer.valueOf(1));
            this.topItems.add(0, this.recommendCard);
        }
    }

    /**
     * Appends the app-center tile to the end of the caller's list, which mutates the reply's
     * main_data, then cuts the list into rows of up to four followed by the app-store row. With 6
     * favorites plus the tile there are 7 entries, giving rows [0..3] and [4..6]. showFavorites
     * writes its JSON cache before calling this, so the cached copy does not contain the tile.
     */
    private void buildAppSection(List<AppBean> list) {
        this.appCenterBean = AppBean.getAppCenterInfo(this.activity);
        // The tile is recreated on every call, and its red-dot state is read fresh from
        // NewAppManager.
        int hasNewApps = this.newAppManager.hasNewApps() ? 1 : 0;
        this.appCenterBean.setNewApp(hasNewApps);
        list.add(this.appCenterBean);
        for (int start = 0; start < list.size(); start += 4) {
            List arrayList = new ArrayList(4);
            for (int i = 0; i < 4; i++) {
                int i2 = start + i;
                if (i2 >= list.size()) {
                    break;
                }
                arrayList.add(list.get(i2));
            }
            Map hashMap = new HashMap();
            hashMap.put(this.rowKeys[0], arrayList);
            hashMap.put(this.rowKeys[1], Boolean.valueOf(true));
            hashMap.put("itemType", Integer.valueOf(0));
            this.topItems.add(hashMap);
        }
        this.appStoreCard = new HashMap();
        this.appStoreCard.put(this.appStoreKeys[0], this.appCenterClickListener);
        this.appStoreCard.put("itemType", Integer.valueOf(5));
        this.topItems.add(this.appStoreCard);
    }

    /**
     * The dividers under the empty row and the app-store row show only when at least one card
     * follows. The recommend strip's divider is always shown.
     */
    private void updateDividers() {
        boolean z = this.cardItems.size() > 0;
        if (this.emptyCard != null) {
            this.emptyCard.put(this.emptyKeys[1], Boolean.valueOf(z));
        }
        if (this.appStoreCard != null) {
            this.appStoreCard.put(this.appStoreKeys[1], Boolean.valueOf(z));
        }
        if (this.recommendCard != null) {
            this.recommendCard.put(this.recommendKeys[2], Boolean.valueOf(true));
        }
    }

    /**
     * Divider flags are updated first so the redraw uses them. displayItems is refilled in place,
     * top rows before cards, then the adapter is notified.
     */
    private void refreshList() {
        updateDividers();
        this.displayItems.clear();
        this.displayItems.addAll(this.topItems);
        this.displayItems.addAll(this.cardItems);
        this.mainAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the first card whose app id matches, then drops its cached data (keyed by card_url)
     * and its entry in the persisted card list. The method returns right after the removal, so the
     * for-each iterator never moves on over the changed list; an id with no matching card does
     * nothing.
     */
    public final void removeCard(String str) {
        for (Map map : this.cardItems) {
            AppBean appBean = (AppBean) map.get(this.cardKeys[0]);
            if (appBean.getApp_id().equals(str)) {
                this.cardItems.remove(map);
                refreshList();
                CardCacheManager cardCacheManager = this.application.chatManagerRef;
                String card_url = appBean.getCard_url();
                // Both cache references read the same field of the application, so each save
                // writes the already-trimmed state.
                if (cardCacheManager.cardDataMap.containsKey(card_url)) {
                    cardCacheManager.cardDataMap.remove(card_url);
                }
                cardCacheManager.saveCardData();
                CardCacheManager cardCacheManager2 = this.application.chatManagerRef;
                List list_data = cardCacheManager2.cardList.getList_data();
                if (list_data != null && list_data.size() > 0) {
                    AppBean appBean2 = null;
                    Iterator it = list_data.iterator();
                    while (it.hasNext()) {
                        AppBean appBean3 = (AppBean) it.next();
                        if (appBean3.getApp_id().equals(appBean.getApp_id())) {
                            appBean2 = appBean3;
                            break;
                        }
                    }
                    if (appBean2 != null) {
                        list_data.remove(appBean2);
                        cardCacheManager2.saveCardList();
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Listener and receiver registered here are removed again in onDestroy. The eight actions
     * match the branches of actionReceiver.
     */
    @Override
    public final void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        this.nativeAppManager = this.application.nativeAppManager;
        this.newAppManager = this.application.friendManagerRef;
        this.nativeAppManager.addListener(this.appListener);
        BroadcastUtils.registerReceiver(this.actionReceiver, new String[]{"com.prirarix.whistle.action_receive_service_manager_edit", "com.prirarix.whistle.action_card_add_state_changed_4_main", "com.prirarix.whistle.app_is_new_info_changed", "com.prirarix.whistle.action_receive_hide_card", "com.prirarix.whistle.action_receive_hide_recommend_app", "com.prirarix.whistle.action_receive_app_disable", "RED_DOT_STATE_CHANGED", "com.prirarix.whistle.action_receive_recommend_app_setting_change"});
    }

    /**
     * Builds the page layout and binding tables, then starts the first loads. The title centre
     * depends on the cloud config flag: "schoollogo" shows a logo with a name, "customer" shows
     * one full-size image stretched with FIT_XY, and anything else, including a missing config
     * (which becomes an empty string here), shows the default logo button.
     */
    @Override
    public final View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View findViewById;
        this.inflater = layoutInflater;
        this.rootView3 = layoutInflater.inflate(R.layout.fragment_main, null);
        hideTitleBar();
        this.titleRightPanel = this.rootView3.findViewById(R.id.main_title_right_panel);
        this.titleRightPanel.setOnClickListener(this.moreClickListener);
        RelativeLayout relativeLayout = (RelativeLayout) this.rootView3.findViewById(R.id.main_title_center_view);
        WhistleApplication whistleApplication = this.application;
        String school_top_flag = (whistleApplication.cloudConfig == null || whistleApplication.cloudConfig.getEx_field() == null) ? "" : whistleApplication.cloudConfig.getEx_field().getSchool_top_flag();
        CustomTitleBarBean.TitleInfoBean titleInfoBean;
        switch (school_top_flag) {
            case "schoollogo": {
                // These branches assume the config's URL map has an entry under the same key as
                // the flag.
                titleInfoBean = (CustomTitleBarBean.TitleInfoBean) this.application.cloudConfig.getEx_field().getSchool_top_url().get("schoollogo");
                String img3 = titleInfoBean.getImg();
                String words2 = titleInfoBean.getWords();
                View logoView = LayoutInflater.from(this.activity).inflate(R.layout.title_content_logo_name, null);
                ImageView findViewById2 = (ImageView) logoView.findViewById(R.id.iv_title_school_logo);
                TextView textView = (TextView) logoView.findViewById(R.id.tv_title_school_name);
                ImageLoaderUtils.displayImage(findViewById2, img3, ImageLoaderUtils.defaultOptions);
                textView.setText(words2);
                findViewById = logoView;
                break;
            }
            case "customer": {
                titleInfoBean = (CustomTitleBarBean.TitleInfoBean) this.application.cloudConfig.getEx_field().getSchool_top_url().get("customer");
                String img2 = titleInfoBean.getImg();
                ImageView imageView = new ImageView(this.activity);
                findViewById = imageView;
                imageView.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                ImageLoaderUtils.displayImage(imageView, img2, ImageLoaderUtils.defaultOptions);
                break;
            }
            case "default":
            default:
                findViewById = IphoneTitleBar.createImageButton(this.activity, R.drawable.icon_first_page_logo);
                break;
        }
        relativeLayout.addView(findViewById);
        this.headerView = this.inflater.inflate(R.layout.header_main, null);
        this.adBanner = (ADBannerView) this.headerView.findViewById(R.id.ad_banner);
        // The banner height is half of the first value returned by getScreenPixelSize.
        this.adBanner.getLayoutParams().height = UiUtils.getScreenPixelSize(this.activity)[0] / 2;
        this.adBanner.requestLayout();
        this.swipeRefreshLayout = (SwipeRefreshLayout) this.rootView3.findViewById(R.id.vsf_refresh);
        this.swipeRefreshLayout.setColorSchemeResources(new int[]{R.color.pull_refresh_color_1});
        // Pull-to-refresh is handed to HomePageRefresher, which gets this fragment and the layout
        // so it can drive the reloads.
        this.swipeRefreshLayout.setOnRefreshListener(new HomePageRefresher(this.activity, this, this.swipeRefreshLayout));
        this.listView = (ListView) this.rootView3.findViewById(R.id.lv_main);
        // The header is added before setAdapter, the order older ListView versions require for
        // header views.
        this.listView.addHeaderView(this.headerView);
        Map hashMap = new HashMap();
        hashMap.put(Integer.valueOf(this.itemLayouts[0]), this.rowKeys);
        hashMap.put(Integer.valueOf(this.itemLayouts[1]), this.recommendKeys);
        hashMap.put(Integer.valueOf(this.itemLayouts[2]), this.cardKeys);
        hashMap.put(Integer.valueOf(this.itemLayouts[3]), this.titleKeys);
        hashMap.put(Integer.valueOf(this.itemLayouts[4]), this.emptyKeys);
        hashMap.put(Integer.valueOf(this.itemLayouts[5]), this.appStoreKeys);
        hashMap.put(Integer.valueOf(this.itemLayouts[6]), this.myAppTitleKeys);
        Map hashMap2 = new HashMap();
        hashMap2.put(Integer.valueOf(this.itemLayouts[0]), this.rowIds);
        hashMap2.put(Integer.valueOf(this.itemLayouts[1]), this.recommendIds);
        hashMap2.put(Integer.valueOf(this.itemLayouts[2]), this.cardIds);
        hashMap2.put(Integer.valueOf(this.itemLayouts[3]), this.titleIds);
        hashMap2.put(Integer.valueOf(this.itemLayouts[4]), this.emptyIds);
        hashMap2.put(Integer.valueOf(this.itemLayouts[5]), this.appStoreIds);
        hashMap2.put(Integer.valueOf(this.itemLayouts[6]), this.myAppTitleIds);
        // The adapter holds displayItems by reference. That is why refreshList and
        // removeRecommendSection change that list in place.
        this.mainAdapter = new MultiLayoutAdapter(this.activity, this.displayItems, this.itemLayouts, hashMap, hashMap2, ImageLoaderUtils.defaultOptions);
        this.mainAdapter.viewBinder = this.adapterListener;
        this.listView.setAdapter(this.mainAdapter);
        // Three loads start at once, and each raises pendingRequests. The user-info and authority
        // refreshes follow 1.5 seconds later on the main handler.
        loadCarouselGallery();
        loadFavoriteApps(true);
        loadHomeCards();
        this.application.getMainHandler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                MainPageView.this.refreshUserInfo();
                MainPageView.this.refreshAuthority();
            }
        }, 1500L);
        return this.rootView3;
    }

    /**
     * Skipped for the default user instance, which is compared by reference. The counter is raised
     * only when a request is actually sent, keeping it balanced with onRequestDone.
     */
    public final void refreshUserInfo() {
        if (this.application.getCurrentUser() != UserBean.getDefaultUser()) {
            this.pendingRequests++;
            WhistleHttpApi.getInstance(this.activity).getUserInfo(this.application.getCurrentUser().getUser_id(), new HttpCallback() {
                @Override
                public final void onResponse(HttpResponse2 httpResponse2) {
                    MainPageView.this.onRequestDone();
                    DataObject dataObject = (DataObject) httpResponse2.data;
                    if (dataObject.isOk()) {
                        MainPageView.this.saveMyInfo((UserLoginResult) dataObject.getData());
                        AppLogger.debug("refresh", "get my changed info succeed");
                        return;
                    }
                    AppLogger.debug("refresh", "get my changed info failed : error code is " + ((DataObject) httpResponse2.data).getStatus() + " and error msg is " + ((DataObject) httpResponse2.data).getMsg());
                }
            });
        }
    }

    /**
     * The fetched profile replaces the current user, but it first takes the verify and skey values
     * from the current user, so those local values survive.
     */
    private void saveMyInfo(UserLoginResult userLoginResult) {
        UserBean my_info = userLoginResult.getMy_info();
        my_info.setVerify(this.application.getCurrentUser().getVerify());
        my_info.setSkey(this.application.getCurrentUser().getSkey());
        this.application.updateUserInfo(my_info);
        BroadcastUtils.sendBroadcast("");
    }

    /**
     * Runs only when the network is available. On success the reply's integer flags are turned
     * into booleans (1 means true) and stored on the application, together with the SMS template
     * settings.
     */
    public final void refreshAuthority() {
        if (WhistleUtils.isNetworkAvailable(this.application)) {
            this.pendingRequests++;
            WhistleHttpApi.getInstance().getUsrAuthority(0, new HttpCallback() {
                @Override
                public final void onResponse(HttpResponse2 httpResponse2) {
                    MainPageView.this.onRequestDone();
                    if (httpResponse2.data == null || !((DataObject) httpResponse2.data).isOk()) {
                        AppLogger.debug("refresh", "get user authority failed : error code is " + ((DataObject) httpResponse2.data).getStatus() + " and error msg is " + ((DataObject) httpResponse2.data).getMsg());
                        return;
                    }
                    AppLogger.debug("refresh", "get authority succeed");
                    AuthorityListBean authorityListBean = (AuthorityListBean) ((DataObject) httpResponse2.data).getData();
                    MainPageView.this.application.updateAuthority(authorityListBean.getFlag() == 1, authorityListBean.getIsAuthor() == 1, authorityListBean.canSendSMS());
                    WhistleUtils.setLoginInfo(authorityListBean.getSms_template_flag(), authorityListBean.getSms_template_text());
                    MainPageView.this.application.ticket = authorityListBean.getSms_url_flag();
                    MainPageView.this.application.setSmsOpen(authorityListBean.isSendSMSOpen());
                }
            });
        }
    }

    /**
     * Fetches the carousel images. A good reply is cached as JSON under "key_main_gallery_list".
     * On failure the page shows a no-network toast if offline and falls back to the cached gallery
     * when one exists.
     */
    public final void loadCarouselGallery() {
        this.pendingRequests++;
        HttpCallback callback = new HttpCallback() {
            @Override
            public final void onResponse(HttpResponse2 httpResponse2) {
                MainPageView.this.onRequestDone();
                DataObject dataObject = (DataObject) httpResponse2.data;
                if (dataObject.isOk()) {
                    GetCarouselGalleryResultBean getCarouselGalleryResultBean = (GetCarouselGalleryResultBean) dataObject.getData();
                    if (getCarouselGalleryResultBean == null) {
                        ToastUtils.makeText("", 0).show();
                    } else {
                        PreferenceUtils.putString("key_main_gallery_list", WhistleUtils.gson.toJson(getCarouselGalleryResultBean));
                        MainPageView.this.adBanner.setGalleryData(getCarouselGalleryResultBean.getCarousel_gallery());
                        MainPageView.this.adBanner.startCarousel();
                    }
                    AppLogger.debug("refresh", "get carousel gallery succeed");
                    return;
                }
                AppLogger.debug("refresh", "get carousel gallery failed : error code is " + ((DataObject) httpResponse2.data).getStatus() + " and error msg is " + ((DataObject) httpResponse2.data).getMsg());
                if (!WhistleUtils.isNetworkAvailable(MainPageView.this.activity)) {
                    ToastUtils.makeText(MainPageView.this.activity.getString(R.string.network_Unavailable), 0).show();
                }
                String cachedGallery = PreferenceUtils.getString("key_main_gallery_list", "");
                if (!TextUtils.isEmpty(cachedGallery)) {
                    GetCarouselGalleryResultBean getCarouselGalleryResultBean2 = WhistleUtils.gson.fromJson(cachedGallery, GetCarouselGalleryResultBean.class);
                    MainPageView.this.adBanner.setGalleryData(getCarouselGalleryResultBean2.getCarousel_gallery());
                    MainPageView.this.adBanner.startCarousel();
                }
            }
        };
        HashMap<String, String> params = new HashMap<>();
        // The TypeToken keeps the generic type DataObject<GetCarouselGalleryResultBean>, so Gson
        // can parse the reply into that type.
        Type type = new TypeToken<DataObject<GetCarouselGalleryResultBean>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(400010, "m=orginfo&a=getGallery", params, callback, type, HttpRequest.HttpMethod.GET));
    }

    /**
     * The flag is passed on to showFavorites and chooses whether the recommend strip is rebuilt
     * from the reply. On failure the JSON cached by showFavorites is shown instead; a
     * JsonSyntaxException is caught and logged, leaving the current rows unchanged.
     */
    public final void loadFavoriteApps(final boolean z) {
        this.pendingRequests++;
        WhistleHttpApi.getInstance().getFavoriteList(999999, new HttpCallback() {
            @Override
            public final void onResponse(HttpResponse2 httpResponse2) {
                MainPageView.this.onRequestDone();
                DataObject dataObject = (DataObject) httpResponse2.data;
                if (dataObject.isOk()) {
                    MainPageView.this.showFavorites((GetAllFavoriteResultBean) dataObject.getData(), z);
                    AppLogger.debug("refresh", "get all favorite apps succeed");
                    return;
                }
                AppLogger.debug("refresh", "get all favorite apps failed : error code is " + ((DataObject) httpResponse2.data).getStatus() + " and error msg is " + ((DataObject) httpResponse2.data).getMsg());
                String cachedApps = PreferenceUtils.getString("key_main_app_list", "");
                if (!TextUtils.isEmpty(cachedApps)) {
                    try {
                        MainPageView.this.showFavorites(WhistleUtils.gson.fromJson(cachedApps, GetAllFavoriteResultBean.class), z);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Fetches the user's cards. On failure status 404 shows the no-network text, and the card list
     * held by CardCacheManager is shown if there is one.
     */
    public final void loadHomeCards() {
        this.pendingRequests++;
        WhistleHttpApi.getInstance().collectCard(new HttpCallback() {
            @Override
            public final void onResponse(HttpResponse2 httpResponse2) {
                MainPageView.this.onRequestDone();
                DataObject dataObject = (DataObject) httpResponse2.data;
                if (dataObject.isOk()) {
                    MainPageView.this.showCards((CardListResultBean) dataObject.getData());
                    AppLogger.debug("refresh", "get home card list succeed");
                    return;
                }
                boolean z;
                AppLogger.debug("refresh", "get home card list failed : error code is " + ((DataObject) httpResponse2.data).getStatus() + " and error msg is " + ((DataObject) httpResponse2.data).getMsg());
                if (dataObject.getStatus() == 404) {
                    z = true;
                } else {
                    z = false;
                }
                String string = z ? MainPageView.this.activity.getResources().getString(R.string.network_Unavailable) : "";
                ToastUtils.show(string);
                CardListResultBean cardList = MainPageView.this.application.chatManagerRef.getCardList();
                if (cardList != null) {
                    MainPageView.this.showCards(cardList);
                }
            }
        });
    }

    /**
     * Every call first wipes the card cache and its preference keys, including all per-card data,
     * then stores and saves the given list as the new cache. This includes the cached list passed
     * in after a failed fetch. Each card row gets a divider except the last: 3 cards give true,
     * true, false.
     */
    public final void showCards(CardListResultBean cardListResultBean) {
        boolean z = true;
        this.application.chatManagerRef.cardList = null;
        PreferenceUtils.remove("key_card_app_list");
        this.application.chatManagerRef.cardDataMap.clear();
        PreferenceUtils.remove("key_card_data_list");
        CardCacheManager cardCacheManager = this.application.chatManagerRef;
        cardCacheManager.cardList = cardListResultBean;
        cardCacheManager.saveCardList();
        this.cardItems.clear();
        List list_data = cardListResultBean.getList_data();
        for (int i = 0; i < list_data.size(); i++) {
            Map hashMap = new HashMap();
            AppBean appBean = (AppBean) list_data.get(i);
            hashMap.put(this.cardKeys[0], appBean);
            hashMap.put(this.cardKeys[1], Boolean.valueOf(i != list_data.size() + -1));
            hashMap.put("itemType", Integer.valueOf(2));
            this.cardItems.add(hashMap);
        }
        int i2 = cardListResultBean.getTotal() == 0 ? 8 : 0;
        // The footer is inflated and added only once. Later calls just show or hide the
        // manage-cards row, which is hidden when the reply's total is 0.
        if (this.listView.getFooterViewsCount() != 0) {
            this.footerView.findViewById(R.id.ll_main_manager_card).setVisibility(i2);
        } else {
            this.footerView = this.inflater.inflate(R.layout.footer_main_card_manager, null);
            View findViewById = this.footerView.findViewById(R.id.ll_main_manager_card);
            findViewById.setVisibility(i2);
            findViewById.setOnClickListener(this);
            // The support line is shown only when its string resource is non-empty.
            if (TextUtils.isEmpty(getString(R.string.main_footer_support_wording))) {
                z = false;
            }
            if (z) {
                this.footerView.findViewById(R.id.tv_main_footer_support).setVisibility(0);
            }
            this.listView.addFooterView(this.footerView);
        }
        refreshList();
    }

    /**
     * Rebuilds every top row from a favorites reply and caches the reply as JSON for offline
     * fallback. With the flag true the strip is rebuilt from the reply; with false the existing
     * strip is reused if it is still allowed. The empty row is chosen when the collection's
     * list_data is empty or missing, but the app rows are built from main_data. A missing
     * collection sets the collect count to 0 and shows the empty row.
     */
    public final void showFavorites(GetAllFavoriteResultBean getAllFavoriteResultBean, boolean z) {
        List arrayList;
        List arrayList2;
        this.topItems.clear();
        // Assigned before buildRecommendSection runs, because shouldShowRecommend reads this
        // field.
        this.favoriteResult = getAllFavoriteResultBean;
        PreferenceUtils.putString("key_main_app_list", WhistleUtils.gson.toJson(getAllFavoriteResultBean));
        if (z) {
            buildRecommendSection(getAllFavoriteResultBean);
        } else if (this.recommendCard != null && shouldShowRecommend()) {
            this.topItems.add(this.recommendCard);
        }
        GetAllSchoolAppResultBean getAllSchoolAppResultBean;
        if (getAllFavoriteResultBean.getCollection() == null || getAllFavoriteResultBean.getCollection().getList_data() == null) {
            this.newAppManager.collectCount = 0;
            arrayList = new ArrayList();
            arrayList2 = new ArrayList();
        } else {
            getAllSchoolAppResultBean = getAllFavoriteResultBean.getCollection();
            this.newAppManager.collectCount = getAllSchoolAppResultBean.getCount();
            arrayList2 = getAllSchoolAppResultBean.getList_data();
            if (getAllSchoolAppResultBean.getMain_data() == null) {
                arrayList = new ArrayList();
            } else {
                arrayList = getAllSchoolAppResultBean.getMain_data();
            }
        }
        // The my-apps title row has only an itemType, since its layout binds no values.
        Map hashMap = new HashMap();
        hashMap.put("itemType", Integer.valueOf(6));
        this.topItems.add(hashMap);
        if (arrayList2.isEmpty()) {
            this.emptyCard = new HashMap();
            this.emptyCard.put(this.emptyKeys[0], this.appCenterClickListener);
            this.emptyCard.put("itemType", Integer.valueOf(4));
            this.topItems.add(this.emptyCard);
        } else {
            buildAppSection(arrayList);
        }
        refreshList();
    }

    /**
     * State 110 (the default) shows the strip and 112 never does. 111 hides it until the recommend
     * list reports a non-zero new_count; at that point the state goes back to 110 and the stored
     * close time is removed, so the strip shows again. favoriteResult must be set whenever the
     * state is not 112.
     */
    private boolean shouldShowRecommend() {
        boolean z = false;
        int state = PreferenceUtils.getInt("SP_KEY_MAIN_RECOMMEND_STATE", 110);
        if (state != 112) {
            GetAllSchoolAppResultBean recommend = this.favoriteResult.getRecommend();
            if (state == 111) {
                if (recommend.getNew_count() == 0) {
                    return z;
                }
                PreferenceUtils.putInt("SP_KEY_MAIN_RECOMMEND_STATE", 110);
                PreferenceUtils.remove("sp_key_main_recommend_state_close_time");
            }
            z = true;
        }
        return z;
    }

    /**
     * Asks the server to delete the card and removes it locally only after success. Without a
     * network it only shows a toast. Status 60082 shows the app-disabled confirmation, and
     * confirming it reloads the card list; other failures go to the default handler.
     */
    private void hideCard(final String str) {
        if (WhistleUtils.checkNetworkWithToast(this.activity)) {
            setLoadingState(1);
            DefaultResponseListener defaultResponseListener = new DefaultResponseListener(this.loadingView) {
                @Override
                public final void onSuccess(HttpResponse2 httpResponse2) {
                    super.onSuccess(httpResponse2);
                    MainPageView.this.removeCard(str);
                }

                @Override
                public final void onFailure(HttpResponse2 httpResponse2) {
                    if (MainPageView.this.loadingView != null) {
                        MainPageView.this.loadingView.hide();
                    }
                    if (((DataObject) httpResponse2.data).getStatus() == 60082) {
                        DisplayUtils.confirmAppDisable(MainPageView.this.context, str, new ContinuousClickListener() {
                            @Override
                            public final void onContinuousClick(View view) {
                                MainPageView.this.loadHomeCards();
                            }
                        });
                    } else {
                        super.onFailure(httpResponse2);
                    }
                }
            };
            defaultResponseListener.hideLoadingOnError = true;
            defaultResponseListener.errorMessage = "";
            WhistleHttpApi.getInstance().delCard(str, defaultResponseListener);
        }
    }

    /**
     * Updates only the first recommended app with this id and redraws the strip. It does nothing
     * when there is no strip or no match.
     */
    private void updateCollectionState(String str, boolean z) {
        if (this.recommendCard != null) {
            for (AppBean appBean : (List<AppBean>) this.recommendCard.get(this.recommendKeys[0])) {
                if (appBean.getApp_id().equals(str)) {
                    appBean.setIscollection(z);
                    this.recommendAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Acts only when the strip is actually on screen. It removes the strip from both lists
     * directly instead of calling refreshList. recommendCard is kept, and because topItems no
     * longer holds it, a later settings broadcast rebuilds it.
     */
    private void removeRecommendSection() {
        if (this.recommendCard != null && this.displayItems.indexOf(this.recommendCard) != -1) {
            this.topItems.remove(this.recommendCard);
            this.displayItems.remove(this.recommendCard);
            updateDividers();
            this.mainAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the footer's manage-cards row uses this listener, so every click opens card management.
     */
    @Override
    public final void onClick(View view) {
        startActivity(new Intent(this.activity, CardManageActivity.class));
        StatisticsUtils.onCountEvent(this.activity, "075", StatisticsUtils.buildDomainParams());
    }

    /**
     * The guide appears at most once per fragment instance because of guideShown. The preference
     * is set only when it is dismissed, so a guide closed some other way can show again next
     * launch. The dimension is rounded by adding 0.5 before the cast: 12.6 becomes 13.
     */
    @Override
    public final void onResume() {
        super.onResume();
        this.adBanner.startCarousel();
        if (!GuidePrefs.getBoolean("is_show_guide_main", false) && !this.guideShown) {
            PopupGuide.showGuideDropDown(this.activity, this.titleRightPanel, PopupGuide.MAIN_GUIDE_BG, (int) (this.activity.getResources().getDimension(R.dimen.popup_guide_main_margin_top) + 0.5), new PopupWindow.OnDismissListener() {
                @Override
                public final void onDismiss() {
                    GuidePrefs.putBoolean("is_show_guide_main", true);
                }
            });
            this.guideShown = true;
        }
    }

    /**
     * Clearing every callback on the banner's handler stops the auto-rotation, which onResume
     * starts again.
     */
    @Override
    public final void onPause() {
        super.onPause();
        this.adBanner.carouselHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Listener and receiver are removed before super.onDestroy, undoing the registration made in
     * onCreate.
     */
    @Override
    public final void onDestroy() {
        this.nativeAppManager.removeListener(this.appListener);
        BroadcastUtils.unregisterReceiver(this.actionReceiver);
        super.onDestroy();
    }

    /**
     * Every loader callback calls this first, whether the reply is good or not. The spinner stops
     * only when the count reaches zero; with the three initial loads it stops after the third
     * reply.
     */
    public final void onRequestDone() {
        this.pendingRequests--;
        if (this.pendingRequests == 0) {
            this.swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * While the more popup is showing, this closes it and returns true without asking the
     * superclass. Otherwise the superclass decides.
     */
    @Override
    public final boolean isReady() {
        if (this.morePopup == null || !this.morePopup.isShowing()) {
            return super.isReady();
        }
        this.morePopup.dismiss();
        return true;
    }
}
