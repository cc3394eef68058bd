/*
 * A card view that shows an app's title bar and a content area filled from card data fetched from
 * the app's card URL. bindApp stores the AppBean and calls loadCard, which tries the
 * CardCacheManager cache under the URL plus a tab parameter; on a miss it shows a state text and
 * requests the data through CardInfoRequester. Both paths end in renderCard, which writes the data
 * back to the cache, then sets up the unread count, the action button, the calendar toggle and the
 * tab strip, and picks a content view by the meta template number. Tab taps and content callbacks
 * go through switchTab, which moves the indicator and loads again for the new tab. When XML gives
 * a fixed layout_width, sizes and text scale by that width's ratio to the screen width.
 */
package com.prirarix.whistle.common.widget.CardView;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.view.BaseActivity;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.AppCardItemBean;
import com.prirarix.whistle.common.entity.CalendarCardItemBean;
import com.prirarix.whistle.common.entity.CardInfoBean;
import com.prirarix.whistle.common.entity.CardTabsBean;
import com.prirarix.whistle.common.entity.DataCardItemBean;
import com.prirarix.whistle.common.entity.HorScrollCardItemBean;
import com.prirarix.whistle.common.entity.ImgTextCardItemBean;
import com.prirarix.whistle.common.entity.TableCardRowBean;
import com.prirarix.whistle.common.entity.TextCardItemBean;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.listener.AppItemClickListener;
import com.prirarix.whistle.common.manager.CardCacheManager;
import com.prirarix.whistle.common.utils.CardPopupHelper;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.utils.imageloader.RoundedImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CardView extends FrameLayout implements View.OnClickListener {
    private static final String TAG = CardView.class.getSimpleName();
    /**
     * Attribute list for obtainStyledAttributes in the attrs constructor; layout_width sits at
     * index 0, which is why the width is read with index 0.
     */
    private int[] ATTRS = {android.R.attr.layout_width, android.R.attr.layout_height};
    private final int baseHeight;
    /**
     * Must be set before initView runs, because initView turns scaling on only when this is above
     * zero; the code-only constructor leaves it at -1.
     */
    private float layoutWidth = -1;

    /**
     * Recomputed on each renderCard; when true, updateExpandButton hides the expand text with
     * INVISIBLE instead of GONE, so its space stays reserved.
     */
    private boolean hasTabs;
    /**
     * Width available to the tab strip, in pixels, compared against tabMinWidth times the tab
     * count to decide whether tabs scroll; it is read only in the attrs constructor and stays 0
     * otherwise.
     */
    private int tabsContainerWidth;
    /**
     * 单个 tab 的最小宽度
     */
    private int tabMinWidth;

    private WhistleApplication app;
    /**
     * Card data keyed by card URL plus request parameters; loadCard reads it and renderCard writes
     * to it and saves it.
     */
    private CardCacheManager cardCacheManager;
    /**
     * Row of tab items rebuilt by each renderCard; switchTab indexes its children by tab position
     * to flip the indicators.
     */
    private LinearLayout tabsLayout;
    private LinearLayout rootLayout;

    private LinearLayout titleLayout;
    private TextView nameView;
    private ImageView iconView;
    private TextView unreadView;
    private TextView actionButton;
    TextView toggleCalendarView;
    private FrameLayout contentContainer;
    private View tabDivider;
    private TextView expandView;
    private TextView loadingView;
    /**
     * 源数据
     */
    public AppBean appBean;
    /**
     * Optional; updateExpandButton attaches a click handler to the expand text only when this is
     * set.
     */
    public ExpandableCardContentView.ExpandListener expandListener;
    /**
     * When false, onInterceptTouchEvent claims every touch, so child views such as tabs and
     * buttons receive none.
     */
    public boolean touchable = true;
    protected Context context;
    /**
     * Replaced on every load; its current tab and selected date are carried into cached data, and
     * bindApp clears it when the card URL changes.
     */
    protected CardInfoBean cardInfo;
    /**
     * 分辨率不同, 各种宽高需要缩放
     */
    private float scale = 1F;
    /**
     * 当前卡片对应内容的视图
     */
    BaseCardContentView contentView;

    {
        baseHeight = 0;
    }

    public CardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray arr = context.obtainStyledAttributes(attrs, ATTRS);
        // Stays -1 unless a fixed dimension is given; MATCH_PARENT and WRAP_CONTENT come back
        // negative, and only a positive width turns scaling on.
        layoutWidth = arr.getLayoutDimension(0, -1);
        // Tab strip sizes are read only in this constructor.
        tabsContainerWidth = getResources().getDimensionPixelOffset(R.dimen.main_card_tabs_container_width);
        tabMinWidth = getResources().getDimensionPixelOffset(R.dimen.main_card_tab_item_min_width);
        // Runs after layoutWidth is read, since initView uses it to decide on scaling.
        initView();
    }

    public CardView(@NonNull Context context) {
        super(context);
        this.context = context;
        initView();
    }

    /**
     * Inflates card_base into this view and caches its child views. With a fixed width it also
     * computes scale and shrinks margins, icon size and text sizes in place. For example, a width
     * of 540 on a 1080 px wide screen gives a scale of 0.5, so a 48 px icon becomes 24 px.
     */
    private void initView() {
        app =  (WhistleApplication.getInstance2());
        // The card cache comes from the application's chatManagerRef field.
        cardCacheManager = app.chatManagerRef;

        LayoutInflater.from(context).inflate(R.layout.card_base, this);
        rootLayout = (LinearLayout) findViewById(R.id.ll_card_root);
        titleLayout = (LinearLayout) findViewById(R.id.ll_card_tittle);
        iconView = (ImageView) findViewById(R.id.iv_card_icon);
        nameView = (TextView) findViewById(R.id.tv_card_name);
        unreadView = (TextView) findViewById(R.id.tv_card_unread);
        toggleCalendarView = (TextView) findViewById(R.id.tv_toggle_calendar);
        actionButton = ((TextView) findViewById(R.id.tv_action_btn));

        tabDivider = findViewById(R.id.view_card_tab_divider);

        // content
        contentContainer = ((FrameLayout) findViewById(R.id.fl_card_content));
        // Menu taps reach onClick, which opens the card popup menu.
        findViewById(R.id.iv_card_menu).setOnClickListener(this);
        expandView = ((TextView) findViewById(R.id.tv_card_exp));

        // attr
        if (layoutWidth > 0) {
            // Ratio of the card width to the screen width, e.g. 540 / 1080 = 0.5; every later
            // scale() call uses it.
            scale = layoutWidth / UiUtils.getScreenPixelSize(context)[0];
            float px = context.getResources().getDimension(R.dimen.card_padding_both_side);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            // The existing layout params are changed in place, and requestLayout makes the new
            // sizes take effect.
            lp.leftMargin = scale((float) lp.leftMargin);
            titleLayout.setPadding(0, scale(titleLayout.getPaddingTop()), 0, 0);
            titleLayout.requestLayout();

            lp = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            lp.width = scale((float) lp.width);
            lp.height = scale((float) lp.height);
            iconView.requestLayout();

            lp = (LinearLayout.LayoutParams) nameView.getLayoutParams();
            lp.leftMargin = scale((float) lp.leftMargin);
            // getTextSize returns pixels, so each size is set back with COMPLEX_UNIT_PX to avoid a
            // second density conversion.
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(nameView.getTextSize()));
            unreadView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(unreadView.getTextSize()));
            toggleCalendarView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(toggleCalendarView.getTextSize()));
            actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(actionButton.getTextSize()));

            // A single scaled bottom margin is shared by the content container and the expand
            // text.
            int margin = scale(getResources().getDimension(R.dimen.card_open_margin_bottom));
            lp = (LinearLayout.LayoutParams) contentContainer.getLayoutParams();
            lp.bottomMargin = margin;
            contentContainer.requestLayout();
            lp = (LinearLayout.LayoutParams) expandView.getLayoutParams();
            lp.bottomMargin = margin;
            expandView.requestLayout();
            expandView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(expandView.getTextSize()));
        }
    }

    /**
     * 加载卡片数据和内容
     */
    final void loadCard() {
        // appBean must already be set through bindApp; the key is the card URL with the same
        // parameters that renderCard uses when it writes the cache.
        String url = CardInfoRequester.getInstance().appendParams(appBean.getCard_url(), buildRequestParams());
        CardInfoBean dataBean = cardCacheManager.getCardData(url);
        if (dataBean != null) {
            // 1. 优先使用缓存
            int currentTab = cardInfo != null ? cardInfo.getCurrentTab() : 0;
            dataBean.setCurrentTab(currentTab);
            if (cardInfo != null) {
                if (cardInfo.getSelectDate() != null) {
                    dataBean.setSelectDate(cardInfo.getSelectDate());
                }
            }
            cardInfo = dataBean;
            renderCard();
        } else {
            // The order of checks on a cache miss: no network shows the empty text (state 3), an
            // empty card URL shows the error text (state 2), and otherwise the loading text shows
            // while a request runs.
            if (!WhistleUtils.isNetworkAvailable(context)) {
                // 2. 网络不可用
                showState(3);
            } else if (TextUtils.isEmpty(appBean.getCard_url())) {
                // 3. app未提供接口
                showState(2);
            } else {
                // 4. 重新请求数据
                showState(1);
                HashMap<String, String> tab = new HashMap<>();
                if (cardInfo != null && cardInfo.getTabs() != null) {
                    tab.put("tab", String.valueOf(cardInfo.getCurrentTab()));
                }
                // The callback keeps only the current tab from the old data. Null data, or data
                // that is not a CardInfoBean, sets cardInfo to null, so renderCard shows the error
                // state.
                CardInfoRequester.getInstance().requestCardInfo(appBean.getCard_url(), buildRequestParams(), new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse2 response) {
                        if (response.data != null && response.data instanceof CardInfoBean) {
                            CardInfoBean dataBean = (CardInfoBean) response.data;
                            int currentTab = cardInfo != null ? cardInfo.getCurrentTab() : 0;
                            dataBean.setCurrentTab(currentTab);
                            cardInfo = dataBean;
                        } else {
                            cardInfo = null;
                        }
                        renderCard();
                    }
                });
            }
        }
    }

    /**
     * Adds a "tab" entry only when the card has tabs, e.g. tab 2 gives {tab=2}; a card without
     * tabs gets an empty map, so no tab parameter goes into the URL.
     */
    private HashMap<String, String> buildRequestParams() {
        HashMap<String, String> params = new HashMap<>();
        int tab = cardInfo == null ? 0 : cardInfo.getCurrentTab();
        if (cardInfo != null && cardInfo.getTabs() != null) {
            params.put("tab", String.valueOf(tab));
        }
        return params;
    }

    /**
     * 渲染卡片内容
     */
    private void renderCard() {
        // Takes down the loading text; showState puts it back if this render ends in a state.
        contentContainer.removeView(loadingView);
        if (cardInfo == null) {
            showState(2);
        } else {
            // Stored under the same key that loadCard reads, so the next load of this tab is
            // served from the cache.
            String cacheKey = CardInfoRequester.getInstance().appendParams(appBean.getCard_url(), buildRequestParams());
            cardCacheManager.cardDataMap.put(cacheKey, cardInfo);
            cardCacheManager.saveCardData();
            // Template 6 is the calendar. The label names the mode a tap switches to, so month
            // mode shows "周视图".
            if (cardInfo.getMeta() != null && cardInfo.getMeta().getTemplate() == 6) {
                toggleCalendarView.setVisibility(VISIBLE);
                toggleCalendarView.setText(
                        cardInfo != null && cardInfo.isMonthViewMode() ? "周视图" : "月视图"
                );
                toggleCalendarView.setOnClickListener(new ContinuousClickListener(1000) {
                    @Override
                    public void onContinuousClick(View v) {
                        // Saves the new mode on cardInfo so later renders show the right label,
                        // then reads the heights again from the content view, because the toggle
                        // can change them.
                        if (contentView instanceof CalendarCardView) {
                            boolean isMonthMode = ((CalendarCardView) contentView).toggleWeekMode();
                            toggleCalendarView.setText(isMonthMode ? "周视图" : "月视图");
                            cardInfo.setMonthViewMode(isMonthMode);

                            // 更新展开高度
                            int height = appBean.isExpand() ? contentView.getExpandedHeight() : contentView.getCollapsedHeight();
                            contentView.getLayoutParams().height = height;
                            contentView.requestLayout();
                        }
                    }
                });
            } else {
                toggleCalendarView.setVisibility(GONE);
            }

            CardInfoBean.ConfigBean global = cardInfo.getGlobal();
            // 未读消息
            if (global != null) {
                int tips = global.getTips();
                // For example, 5 shows "5", 0 hides the badge, and 120 shows "99+".
                int visible = tips > 0 ? VISIBLE : GONE;
                unreadView.setVisibility(visible);
                String tipsText = tips > 99 ? "99+" : String.valueOf(tips);
                unreadView.setText(tipsText);
            } else {
                unreadView.setVisibility(GONE);
            }

            // 操作按钮
            if (global != null && global.getAction() != null) {
                actionButton.setVisibility(VISIBLE);
                final CardInfoBean.ActionBean action = global.getAction();
                actionButton.setText(action.getName());
                // Without a URL the button shows its name, but no listener is set here.
                if (!TextUtils.isEmpty(action.getUrl())) {
                    actionButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the URL with any matching activity; when none exists, the
                            // exception is caught and nothing happens.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getUrl()));
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                actionButton.setVisibility(GONE);
            }

            // 页签
            hasTabs = cardInfo.getTabs() != null && cardInfo.getTabs().hasTabs();
            if (hasTabs) {
                expandView.setVisibility(VISIBLE);
            }
            // Removes the strip from an earlier render so strips don't pile up; it is rebuilt
            // below when there are tabs.
            View tabsContainer = rootLayout.findViewById(R.id.main_card_tabs_container);
            if (tabsContainer != null) {
                rootLayout.removeView(tabsContainer);
                tabDivider.setVisibility(GONE);
            }
            if (cardInfo.getTabs() != null && cardInfo.getTabs().hasTabs()) {
                List<CardTabsBean.TabBean> tabs = cardInfo.getTabs().getData();
                // For example, with a 600 px container and a 150 px minimum, 5 tabs need 750 px
                // and scroll, while 3 tabs need 450 px and share the width; a single tab always
                // takes the scroll path.
                boolean scrollable = tabsContainerWidth <  tabMinWidth * tabs.size() || tabs.size() == 1;
                LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                scrollParams.leftMargin = scale(getResources().getDimensionPixelSize(R.dimen.common_padding_left_right));
                scrollParams.rightMargin = scale(getResources().getDimensionPixelSize(R.dimen.common_padding_left_right));

                tabsLayout = new LinearLayout(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                tabsLayout.setLayoutParams(layoutParams);
                tabsLayout.setOrientation(LinearLayout.HORIZONTAL);

                // A width of 0 with weight 1 splits the row evenly; scrolling tabs get a fixed
                // scaled minimum width.
                int itemWidth = scrollable ? scale(tabMinWidth) : 0;
                for (int i = 0; i < tabs.size(); i++) {
                    CardTabsBean.TabBean tab = tabs.get(i);
                    final boolean selected = i == cardInfo.getCurrentTab();
                    // Inflated with no parent, so the root's XML layout params are dropped and the
                    // params below are set explicitly.
                    LinearLayout tabItem = ((LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_card_tab, null));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT);
                    params.width = itemWidth;
                    if (itemWidth == 0) {
                        params.weight = 1;
                    }
                    tabItem.setLayoutParams(params);

                    // Tab names are cut to their first 4 characters, e.g. "Announcements" shows as
                    // "Anno".
                    String nameText = TextUtils.isEmpty(tab.getName()) ? "" : tab.getName();
                    if (nameText.length() > 4) {
                        nameText = nameText.substring(0, 4);
                    }

                    TextView nameView = ((TextView) tabItem.findViewById(R.id.tv_tab_name));
                    nameView.setHeight(scale(nameView.getMeasuredHeight()));
                    nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(nameView.getTextSize()));
                    nameView.setText(nameText);
                    // Each item's click handler captures its own index for switchTab.
                    final int position = i;
                    nameView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            switchTab(position);
                        }
                    });
                    View indicator = tabItem.findViewById(R.id.card_ind);
                    indicator.setSelected(selected);
                    tabsLayout.addView(tabItem);
                }

                if (scrollable) {
                    HorizontalScrollView scrollView = new HorizontalScrollView(context);
                    scrollView.setHorizontalScrollBarEnabled(false);
                    scrollView.setLayoutParams(scrollParams);
                    scrollView.setId(R.id.main_card_tabs_container);
                    scrollView.addView(tabsLayout);
                    // Inserted at index 1 of rootLayout under the container id, so the next
                    // renderCard or bindApp can find and remove it.
                    rootLayout.addView(scrollView, 1);
                } else {
                    tabsLayout.setId(R.id.main_card_tabs_container);
                    tabsLayout.setLayoutParams(scrollParams);
                    rootLayout.addView(tabsLayout, 1);
                }
                tabDivider.setVisibility(VISIBLE);
            }

            // Cleared first, so any error path leaves no content view and updateExpandButton hides
            // the expand text.
            contentView = null;
            if (cardInfo != null && cardInfo.getMeta() != null) {
                int template = cardInfo.getMeta().getTemplate();
                // Only templates 1 to 7 map to a content view; anything else shows the error text.
                if (template > 0 && template <= 7) {
                    contentView = new BaseCardContentView(context);
                    List list = new ArrayList<>();
                    switch (template) {
                        case 1:
                            contentView = new TextCardView(context);
                            list = cardInfo.getData(TextCardItemBean.class);
                            break;
                        case 2:
                            contentView = new ImgTextCardView(context);
                            list = cardInfo.getData(ImgTextCardItemBean.class);
                            break;
                        case 3:
                            contentView = new HorScrollCardView(context);
                            list = cardInfo.getData(HorScrollCardItemBean.class);
                            break;
                        case 4:
                            contentView = new TableCardView(context);
                            list = cardInfo.getData(TableCardRowBean.class);
                            break;
                        case 5:
                            contentView = new DataCardView(context);
                            list = cardInfo.getData(DataCardItemBean.class);
                            break;
                        case 6:
                            contentView = new CalendarCardView(context);
                            list = cardInfo.getData(CalendarCardItemBean.class);
                            break;
                        case 7:
                            contentView = new AppCardView(context);
                            list = cardInfo.getData(AppCardItemBean.class);
                        default:
                            break;
                    }
                    // A null list means the data did not match the template's item type and shows
                    // the error text. An empty list shows the empty text, except for the calendar
                    // (6), which still renders.
                    if (list == null) {
                        // 错误的数据格式
                        showState(2);
                    } else if (list.size() == 0 && template != 6) {
                        // 数据为空
                        showState(3);
                    } else {
                        // 获取到卡片数据
                        contentView.setAppBean(appBean);
                        contentView.setCardInfo(cardInfo);
                        contentView.setScale(scale);
                        contentView.bindData(list);
                        // Content-driven tab changes go through switchTab, and state changes
                        // refresh the expand text.
                        contentView.callback = new BaseCardContentView.ContentViewCallback() {
                            @Override
                            public void onTabChanged(BaseCardContentView contentView, int tab) {
                                switchTab(tab);
                            }

                            @Override
                            public void onStateChanged() {
                                updateExpandButton();
                            }
                        };
                        // Expandable content starts in the expanded state stored on appBean.
                        if (contentView instanceof ExpandableCardContentView && ((ExpandableCardContentView) contentView).expandable) {
                            ((ExpandableCardContentView) contentView).setExpanded(appBean.isExpand());
                        }
                        // Clears the state text or old content before the new view goes in.
                        contentContainer.removeAllViews();
                        // Height follows the appBean expand flag, using the content view's own
                        // expanded or collapsed height.
                        int height = appBean.isExpand() ? contentView.getExpandedHeight() : contentView.getCollapsedHeight();
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
                        layoutParams.leftMargin = contentView.getHorizontalMargin();
                        layoutParams.rightMargin = contentView.getHorizontalMargin();
                        contentView.setLayoutParams(layoutParams);

                        contentContainer.addView(contentView);
                    }
                } else {
                    // 无法识别的template
                    showState(2);
                }
            } else {
                // 错误的数据
                showState(2);
            }
            // Runs after every render, including the error and empty paths where contentView is
            // null.
            updateExpandButton();
        }
    }

    /**
     * Shows "收起" or "展开" only for expandable content, matching the appBean flag; otherwise hides
     * the text.
     */
    public final void updateExpandButton() {
        if (contentView != null && contentView instanceof ExpandableCardContentView && ((ExpandableCardContentView) contentView).expandable) {
            String text = appBean.isExpand() ? "收起" : "展开";
            expandView.setVisibility(VISIBLE);
            expandView.setText(text);
            if (expandListener != null) {
                expandView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        expandListener.onToggleExpand();
                    }
                });
            }
        } else {
            int visibility = hasTabs ? INVISIBLE : GONE;
            expandView.setVisibility(visibility);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends every touch event to this view instead of its children.
        if (!touchable) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Does nothing for a card without tabs or when pos is already the current tab. It sets the new
     * tab before loadCard, so buildRequestParams and the cache key pick it up, e.g. pos 1 loads
     * with tab=1.
     */
    private void switchTab(final int pos) {
        if (cardInfo != null && cardInfo.getTabs() != null) {
            if (pos != cardInfo.getCurrentTab()) {
                cardInfo.setCurrentTab(pos);
                if (tabsLayout != null) {
                    View indicator = tabsLayout.getChildAt(pos);
                    if (indicator != null) {
                        indicator.findViewById(R.id.card_ind).setSelected(true);
                    }

                    // 取消其他页签的选中
                    for (int i = 0; i < tabsLayout.getChildCount(); i++) {
                        if (i != pos) {
                            tabsLayout.getChildAt(i).findViewById(R.id.card_ind).setSelected(false);
                        }
                    }
                }

                loadCard();
            }
        }
    }

    /**
     * Scales and rounds half up, e.g. 33 × 0.5 = 16.5, then + 0.5 = 17.0, which truncates to 17.
     */
    private int scale(float input) {
        return (int) (input * scale + 0.5D);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_card_menu:
                CardPopupHelper.showCardMenu(context, view, this);
                break;
            default:
                break;
        }
    }

    /**
     * 内容区域显示状态
     * @param state 1：加载中 2：加载失败 3: 数据为空
     */
    private void showState(int state) {
        // Removing all views first detaches the shared loadingView, since Android refuses to add a
        // view that already has a parent.
        contentContainer.removeAllViews();
        // Built once and reused for all three states; its height uses the same half-up rounding as
        // scale().
        if (loadingView == null) {
            int loadingViewHeight = (int) (context.getResources().getDimension(R.dimen.card_loading_view_height) * scale + 0.5);
            int padding = context.getResources().getDimensionPixelOffset(R.dimen.card_common_content_padding_left);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, loadingViewHeight);
            TextView textView = new TextView(context);
            textView.setLayoutParams(layoutParams);
            textView.setPadding(padding, padding, padding, padding);
            textView.setGravity(Gravity.CENTER);
            // 12 dp times the card scale, e.g. 6 dp at scale 0.5.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * scale);
            textView.setTextColor(Color.parseColor("#666666"));
            textView.setText("Loading ... ...");

            loadingView = textView;
        }
        // Any other state number keeps the previous text.
        switch (state) {
            case 1:
                loadingView.setText(R.string.card_wording_loading);
                break;
            case 2:
                loadingView.setText(R.string.card_wording_error);
                break;
            case 3:
                loadingView.setText(getEmptyText());
                break;
            default:
                break;
        }
        contentContainer.addView(loadingView);
    }

    /**
     * Uses the first one or two theme no-data lines and falls back to card_wording_empty. Any
     * exception, including one from a null cardInfo, leaves text null, so the default is returned.
     */
    private String getEmptyText() {
        String defText = context.getResources().getString(R.string.card_wording_empty);
        String text = null;
        try {
            if (cardInfo.getGlobal() == null
                    || cardInfo.getGlobal().getTheme() == null
                    || cardInfo.getGlobal().getTheme().getNoDataText() == null
                    || cardInfo.getGlobal().getTheme().getNoDataText().size() == 0) {
                return defText;
            }
            List<String> texts = cardInfo.getGlobal().getTheme().getNoDataText();
            text = texts.get(0);
            // For example, ["No data", "Check later"] gives the two lines joined by CRLF; an empty
            // second entry keeps only the first line.
            if (texts.size() > 1 && !TextUtils.isEmpty(texts.get(1))) {
                text = texts.get(0) + "\r\n" + texts.get(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return TextUtils.isEmpty(text) ? defText : text;
    }

    /**
     * The context must be a BaseActivity, because the title click listener is built with that
     * cast.
     */
    public final void bindApp(@NonNull final AppBean appBean) {
        // The same card URL keeps the old cardInfo, so the tab and calendar state survive a
        // rebind; a different URL clears it, so loading starts at tab 0.
        if (this.appBean == null || !TextUtils.equals(this.appBean.getCard_url(), appBean.getCard_url())) {
            cardInfo = null;
        }
        this.appBean = appBean;

        // title
        nameView.setText(appBean.getApp_name());
        RoundedImageOptions options = new RoundedImageOptions(
         R.drawable.app_def,
         getResources().getDimensionPixelOffset(R.dimen.card_title_icon_radius));
        ImageLoaderUtils.displayImage(iconView, appBean.getIcon(), options.buildOptions());

        // 未读数
        unreadView.setVisibility(GONE);
        // 切换视图
        toggleCalendarView.setVisibility(GONE);
        // 操作入口
        actionButton.setVisibility(GONE);
        // 页签
        tabDivider.setVisibility(GONE);
        // Removes the tab strip of the earlier app before loading the new one.
        View tabContainer = rootLayout.findViewById(R.id.main_card_tabs_container);
        if (tabContainer != null) {
            rootLayout.removeView(tabContainer);
        }

        // Runs after appBean is assigned, because loadCard builds its URL from it.
        loadCard();

        titleLayout.setOnClickListener(new AppItemClickListener((BaseActivity) getContext(), appBean) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // Counts a title tap as event "072" with the app name, after the base listener's
                // handling.
                StatisticsUtils.onCountEvent(CardView.this.context, "072", StatisticsUtils.buildAppParams(appBean.getApp_name()));
            }
        });
    }
}
