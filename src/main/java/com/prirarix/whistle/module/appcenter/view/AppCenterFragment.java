/*
 * Shows the app center lists by category, in two orders. Category row items and compact radio tabs
 * in the collapsing app bar pick the category. A selector picks between two child list fragments,
 * by popularity or by time. Both pickers write selectedIndex and call switchFragment, which sets
 * the list's category and sort, reloads it and shows it while hiding the other. As the app bar
 * collapses, the large category row fades out and the compact tab toolbar fades in. A hidden
 * search fragment can be shown over everything.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.app.Activity;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.listener.AppBarStateChangeListener;
import com.prirarix.whistle.common.utils.Constants;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.widget.CategoryItemView;
import com.prirarix.whistle.common.widget.CategoryTabView;
import com.prirarix.whistle.common.widget.SingleSelectLayout;

public class AppCenterFragment extends BaseFragment {

    /**
     * Index into categoryKeys, categoryIds and tabButtons of the current category. Row clicks and
     * tab changes both write it, and switchFragment reads it.
     */
    int selectedIndex = 0;

    private AppBarLayout appBar = null;
    private RadioGroup tabContainer;
    TextView pop;
    private LinearLayout itemContainer;
    private CollapsingToolbarLayout toolbarLayout;
    private View hideView;
    private View toolbarView;

    private CollapsingToolbarLayout.LayoutParams hideViewParams;
    private CollapsingToolbarLayout.LayoutParams toolbarParams;

    private int[] categoryIds;
    private int[] categoryIconIds;
    private String[] categoryKeys;
    private CategoryTabView[] tabButtons;
    CategoryItemView[] categoryItems;
    private AppCenterActivity activity;

    private SingleSelectLayout timePopPanel;
    private FragmentManager fm;
    /**
     * allService is the popularity-sorted list and currentService the time-sorted one.
     * switchFragment tells them apart by identity.
     */
    AppCenterListFragment allService, currentService;
    // the list fragment that was shown last
    private AppCenterListFragment shownService;
    private AppSearchFragment2 serviceSearch;
    /**
     * Set just before a row click checks its matching tab. The OnCheckedChangeListener then
     * swallows that one callback, so the list is not switched twice.
     */
    boolean isIgnoreCheckChange = false;
    FrameLayout serviceSearchContainer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (AppCenterActivity) activity;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_tab_service, container, false);

        appBar = (AppBarLayout) view.findViewById(R.id.app_bar);
        tabContainer = (RadioGroup) view.findViewById(R.id.text_tab_container);
        appBar.addOnOffsetChangedListener(appBarListener);

        hideView = view.findViewById(R.id.hide_view);
        hideViewParams = (CollapsingToolbarLayout.LayoutParams) hideView.getLayoutParams();
        toolbarView = view.findViewById(R.id.toolbar);
        toolbarParams = (CollapsingToolbarLayout.LayoutParams) toolbarView.getLayoutParams();
        itemContainer = (LinearLayout) view.findViewById(R.id.tab_item_container);
        toolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.toolbar_layout);
        pop = (TextView) view.findViewById(R.id.btn_order_pop);
        timePopPanel = (SingleSelectLayout) view.findViewById(R.id.time_pop_panel);

        // These three arrays and the tab loop below are index-aligned. Entry i of each is the same
        // category, so the arrays must stay the same length and in the same order.
        categoryIds = new int[]{
                R.id.category_service_all,
                R.id.category_service_study,
                R.id.category_service_life,
                R.id.category_service_social,
                R.id.category_service_game,
                R.id.category_service_office
        };

        categoryIconIds = new int[]{
                R.drawable.selector_icon_app_all,
                R.drawable.selector_icon_app_study,
                R.drawable.selector_icon_app_life,
                R.drawable.selector_icon_app_social,
                R.drawable.selector_icon_app_game,
                R.drawable.selector_icon_app_office
        };

        categoryKeys = new String[]{
                "all",
                "study",
                "life",
                "social",
                "fun",
                "office"
        };

        categoryItems = new CategoryItemView[categoryIds.length];
        for (int i = 0; i < categoryIds.length; i++) {
            categoryItems[i] = new CategoryItemView(context, categoryIconIds[i], Constants.categoryNames.get
                    (categoryKeys[i]));
            categoryItems[i].setId(categoryIds[i]);
            categoryItems[i].setOnClickListener(categoryClickListener);
            itemContainer.addView(categoryItems[i]);
        }
        // Starts on the first category ("all"), matching selectedIndex 0 and the first tab checked
        // below.
        categoryItems[0].setSelected(true);

        tabButtons = new CategoryTabView[categoryKeys.length];
        for (int i = 0; i < categoryKeys.length; i++) {
            CategoryTabView tab = new CategoryTabView(activity, Constants.categoryNames.get(categoryKeys[i]));
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(UiUtils.dpToPx(context, 65.0F),
                    ViewGroup.LayoutParams.MATCH_PARENT);
            tabContainer.addView(tab, params);
            // The first tab is checked before the change listener is attached, so this initial
            // check does not trigger a fragment switch.
            if (i == 0 && !tab.isChecked()) {
                tabContainer.check(tab.getId());
            }
            tabButtons[i] = tab;
        }
        tabContainer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                if (isIgnoreCheckChange) {
                    isIgnoreCheckChange = false;
                    return;
                }
                // The radio child index is taken as the category index. This only holds while the
                // tabs are the group's children in categoryKeys order.
                selectedIndex = g.indexOfChild(g.findViewById(checkedId));
                for (int i = 0; i < categoryItems.length; i++) {
                    categoryItems[i].setSelected(false);
                }
                categoryItems[selectedIndex].setSelected(true);
                // pop's selected state decides which list shows the new category. When selected,
                // the popularity list shows; otherwise the time list shows.
                if (pop.isSelected()) {
                    switchFragment(allService, false);
                } else {
                    switchFragment(currentService, false);
                }
            }
        });
        // Index 0 of the selector is the popularity list and any other index the time list. Each
        // choice also counts a statistics event.
        timePopPanel.selectListener = new SingleSelectLayout.OnSelectChangeListener() {
            @Override
            public void onSelectChanged(int newIndex, int oldIndex) {
                if (newIndex == 0) {
                    switchFragment(allService, false);
                    StatisticsUtils.onCountEvent(context, "095", StatisticsUtils.buildDomainParams());
                } else {
                    switchFragment(currentService, false);
                    StatisticsUtils.onCountEvent(context, "094", StatisticsUtils.buildDomainParams());
                }
            }
        };

        /// init lists fragment /////
        fm = getChildFragmentManager();
        allService = new AppCenterListFragment();
        currentService = new AppCenterListFragment();
        // The popularity list is shown first. At this point it is added with the "popularity" tag,
        // and the time list is not added yet.
        switchFragment(allService, false);
        /// init lists fragment end /////

        serviceSearchContainer = (FrameLayout) view.findViewById(R.id.app_search_container);
        serviceSearch = new AppSearchFragment2();
        serviceSearch.listener = new AppSearchFragment2.OnSearchExitListener() {

            @Override
            public void onSearchExit() {
                setSearchVisible(false);
            }

            @Override
            public void onServiceChange() {
                ((AppCenterListFragment) allService).loadApps(false);
            }
        };

        // The search fragment is added once and hidden immediately. setSearchVisible then only
        // toggles its visibility rather than adding it again.
        fm.beginTransaction().add(R.id.app_search_container, serviceSearch).hide(serviceSearch).commit();

        return view;
    }

    /**
     * Resets the hidden header to wrap its content and sets the toolbar to 48dp plus one pixel.
     * The new params are reapplied so the views lay out again.
     */
    public void resetLayoutHeights() {
        hideViewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        toolbarParams.height = UiUtils.dpToPx(context, 48.0F) + 1;
        hideView.setLayoutParams(hideViewParams);
        toolbarView.setLayoutParams(toolbarParams);
    }

    /**
     * Fully expanded shows only the category row, and fully collapsed shows only the tab toolbar,
     * each at full opacity. Between the two, both cross-fade according to the scroll offset.
     */
    private AppBarStateChangeListener appBarListener = new AppBarStateChangeListener() {
        @Override
        public void onStateChanged(State state) {
            if (state == State.EXPANDED) {
                toolbarView.getBackground().mutate().setAlpha(0);
                for (CategoryTabView tab : tabButtons) {
                    tab.setTextColor(tab.getTextColors().withAlpha(0));
                }
                for (CategoryItemView item : categoryItems) {
                    item.iconView.getDrawable().setAlpha(255);
                    item.nameView.setTextColor(item.nameView.getTextColors().withAlpha(255));
                }
                toolbarView.setVisibility(View.GONE);
            } else if (state == State.COLLAPSED) {
                toolbarView.setVisibility(View.VISIBLE);
                toolbarView.getBackground().mutate().setAlpha(255);
                for (CategoryTabView tab : tabButtons) {
                    tab.setTextColor(tab.getTextColors().withAlpha(255));
                }
                for (CategoryItemView item : categoryItems) {
                    item.iconView.getDrawable().setAlpha(0);
                    item.nameView.setTextColor(item.nameView.getTextColors().withAlpha(0));
                }

            } else {
                // Worked example: a header 400px tall and a toolbar 145px tall give dHeight 1.0.
                // An offset of -100 gives rate 100, so the row alpha is 255-150=105, clamped at 0
                // further up. Where 40dp is 40px, the toolbar appears past 40px of offset, with
                // alpha (100-40)*2=120, capped at 255.
                float dHeight = (hideView.getMeasuredHeight() - toolbarView.getMeasuredHeight()) / 255f;
                int rate = (int) (Math.abs(offset) / dHeight);
                toolbarView.setVisibility(View.GONE);
                int alpha = 255 - (int) (rate * 1.5);
                alpha = alpha <= 0 ? 0 : alpha;

                for (CategoryItemView item : categoryItems) {
                    item.iconView.getDrawable().setAlpha(alpha);
                    item.nameView.setTextColor(item.nameView.getTextColors().withAlpha(alpha));
                }

                if (Math.abs(offset) > UiUtils.dpToPx(context, 40.0F)) {
                    toolbarView.setVisibility(View.VISIBLE);

                    alpha = (Math.abs(offset) - UiUtils.dpToPx(context, 40.0F)) * 2;

                    alpha = alpha > 255 ? 255 : alpha;
                    toolbarView.getBackground().mutate().setAlpha(alpha);
                    for (CategoryTabView tab : tabButtons) {
                        tab.setTextColor(tab.getTextColors().withAlpha(alpha));
                    }

                }


            }
        }
    };

    /**
     * Counts a statistics event for every category except "all". It then selects the clicked row,
     * switches the list and syncs the compact tab.
     */
    private View.OnClickListener categoryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.category_service_study) {
                StatisticsUtils.onCountEvent(context, "089", StatisticsUtils.buildDomainParams());
            } else if (v.getId() == R.id.category_service_life) {
                StatisticsUtils.onCountEvent(context, "090", StatisticsUtils.buildDomainParams());
            } else if (v.getId() == R.id.category_service_social) {
                StatisticsUtils.onCountEvent(context, "091", StatisticsUtils.buildDomainParams());
            } else if (v.getId() == R.id.category_service_game) {
                StatisticsUtils.onCountEvent(context, "092", StatisticsUtils.buildDomainParams());
            } else if (v.getId() == R.id.category_service_office) {
                StatisticsUtils.onCountEvent(context, "093", StatisticsUtils.buildDomainParams());
            }

            for (int i = 0; i < categoryIds.length; i++) {
                if (v.getId() == categoryIds[i]) {
                    for (int j = 0; j < categoryItems.length; j++) {
                        categoryItems[j].setSelected(false);
                    }
                    v.setSelected(true);
                    selectedIndex = i;
                    if (pop.isSelected()) {
                        switchFragment(allService, false);
                    } else {
                        switchFragment(currentService, false);
                    }
                    // The flag is raised only when setChecked will change the tab's state and fire
                    // the group callback. An already-checked tab fires nothing, so no callback is
                    // left to swallow.
                    isIgnoreCheckChange = !tabButtons[i].isChecked();
                    tabButtons[i].setChecked(true);
                }
            }
        }
    };

    /**
     * The sort type doubles as the fragment tag: "popularity" for allService and "time" for
     * currentService. The tag lookup shows whether this list was added before. Either way the
     * other list is hidden if it is present, so only one list is ever visible.
     */
    private void switchFragment(AppCenterListFragment to, boolean forceRefresh) {
        to.sortType = allService == to ? "popularity" : "time";
        to.category = categoryKeys[selectedIndex];
        // A list whose view is not created yet only receives the new category and sort fields
        // here. No load is requested.
        if (to.viewCreated) {
            to.loadApps(forceRefresh);
        }
        if (fm.findFragmentByTag(to.sortType) != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.show(to);
            AppCenterListFragment h = (allService == to ? currentService : allService);
            if (h.isAdded()) {
                ft.hide(h);
            }
            ft.commit();
        } else {
            // the list added the first time covers the other one: that is hidden as on a switch
            FragmentTransaction ft = fm.beginTransaction().add(R.id.service_list_container, to, to.sortType);
            AppCenterListFragment h = (allService == to ? currentService : allService);
            if (h.isAdded()) {
                ft.hide(h);
            }
            ft.commit();
        }

        if (shownService != to) {
            shownService = to;
        }
    }

    /**
     * Forced reload of the list last shown, falling back to the popularity list before any switch.
     * The activity's loading-view actions call this.
     */
    public void refreshFragment() {
        if (shownService != null) {
            switchFragment(shownService, true);
        } else {
            switchFragment(allService, true);
        }
    }

    /**
     * Hides the activity title bar while search is open. The container and the fragment are
     * toggled together.
     */
    public void setSearchVisible(boolean shv) {

        activity.hideIphoneTitleBar(shv);
        serviceSearchContainer.setVisibility(shv ? View.VISIBLE : View.GONE);
        if (shv) {
            fm.beginTransaction().show(serviceSearch).commit();
        } else {
            fm.beginTransaction().hide(serviceSearch).commit();
        }
    }

    /**
     * Closes an open search panel and returns true. The activity uses that result to decide
     * whether back leaves the screen.
     */
    boolean quit() {
        if (serviceSearchContainer.getVisibility() == View.VISIBLE) {
            setSearchVisible(false);
            return true;
        }
        return false;
    }

}
