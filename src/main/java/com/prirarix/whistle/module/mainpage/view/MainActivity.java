/*
 * Hosts the main screen's tabs. onCreate adds the three tab fragments hidden in one transaction,
 * fills the "mine" list from MenuItems, wires each bottom-bar button to switchTab and opens tab 0.
 * switchTab shows one fragment and hides the rest, adds the agenda fragment the first time tab 4
 * is chosen, moves the ready mark to the new tab and shows the list view only for tab 3.
 * currentTab is the state they share, and onBackPressed reads it too.
 */
package com.prirarix.whistle.module.mainpage.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prirarix.baselib.view.IPresenter;
import com.prirarix.baselib.view.IView;
import com.prirarix.calendar.view.CalendarListFragment;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.AppBaseFragment;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.entity.CloudConfig;
import com.prirarix.whistle.common.utils.UpdateUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.mainpage.menu.MainPageItem;
import com.prirarix.whistle.module.mainpage.menu.MenuItems;
import com.prirarix.whistle.module.notice.view.MyNoticeFragment;
import com.prirarix.whistle.module.welcome.view.DisclaimerActivity;
import com.prirarix.whistle.push.PushHelper;

/**
 * The main screen: the home, notice and chat tabs and the "mine" list, switched by the bottom bar.
 */
public class MainActivity extends IphoneTitleBarActivity<IView, IPresenter<IView>> {
    /**
     * Bottom-bar indexes: 0 to 2 match tabFragments, 3 is the list view and 4 the agendas.
     */
    private static final int TAB_MINE = 3;
    private static final int TAB_CALENDAR = 4;

    /**
     * Indexed by tab number, so tabs 3 and 4 have no entry here.
     */
    private final AppBaseFragment[] tabFragments = {new MainPageView(), new MyNoticeFragment(), new ConversationListFragment()};
    /** the agendas, a tab of its own when the school's schedules are on; made when first shown */
    private CalendarListFragment calendarFragment;
    private View[] tabButtons;
    private ListView mineList;
    /**
     * -1 before the first switch, so switchTab(0) in onCreate is never skipped and no previous tab
     * is marked not ready.
     */
    private int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideIphoneTitleBar();
        setContentView(R.layout.activity_main);
        tabButtons = new View[]{findViewById(R.id.tab_main), findViewById(R.id.tab_notice),
                findViewById(R.id.tab_chat), findViewById(R.id.tab_mine), findViewById(R.id.tab_calendar)};
        // The button is hidden when schedules are off, so tab 4 can't be reached by a click then.
        tabButtons[TAB_CALENDAR].setVisibility(application.cloudConfig.isScheduleOpen() ? View.VISIBLE : View.GONE);
        mineList = (ListView) findViewById(R.id.lv_mine);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // After a restore the fragment manager has put back the old fragments; they are removed so
        // the new instances in tabFragments are not stacked over them.
        if (savedInstanceState != null) {
            for (Fragment restored : getSupportFragmentManager().getFragments()) {
                transaction.remove(restored);
            }
        }
        for (AppBaseFragment fragment : tabFragments) {
            // Each is added hidden, so nothing shows until switchTab picks a tab.
            transaction.add(R.id.main_fragment_container, fragment).hide(fragment);
        }
        // Committed at once so the fragments are added before switchTab shows and marks them.
        transaction.commitNow();

        MenuItems.init(this);
        final ArrayAdapter<MainPageItem> mineAdapter = new ArrayAdapter<MainPageItem>(this, R.layout.item_main_mine, MenuItems.getVisibleItems()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the row view when the list offers one; each row is a TextView with the
                // title and the icon on its left.
                TextView view = (TextView) (convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_main_mine, parent, false));
                MainPageItem item = getItem(position);
                view.setText(item.title);
                view.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
                return view;
            }
        };
        mineList.setAdapter(mineAdapter);
        mineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap runs the item's own click listener with the row as the view.
                mineAdapter.getItem(position).clickListener.onClick(view);
            }
        });

        for (int i = 0; i < tabButtons.length; i++) {
            final int tab = i;
            tabButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchTab(tab);
                }
            });
        }
        switchTab(0);

        PushHelper.connectHms(this);
        UpdateUtils.checkUpdate(this);
    }

    /**
     * Shows the tab, marks its fragment ready and the others not ready.
     */
    void switchTab(int tab) {
        // Tapping the current tab again does nothing.
        if (tab == currentTab) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabFragments.length; i++) {
            if (i == tab) {
                transaction.show(tabFragments[i]);
            } else {
                transaction.hide(tabFragments[i]);
            }
        }
        // The agenda fragment is made and added on the first visit to tab 4; an added fragment
        // starts visible, so no show is needed. Later visits show or hide it.
        if (tab == TAB_CALENDAR && calendarFragment == null) {
            calendarFragment = new CalendarListFragment();
            transaction.add(R.id.main_fragment_container, calendarFragment);
        } else if (calendarFragment != null) {
            if (tab == TAB_CALENDAR) {
                transaction.show(calendarFragment);
            } else {
                transaction.hide(calendarFragment);
            }
        }
        transaction.commitNow();
        // Only the new tab is marked ready and only the one left is marked not ready; tabs 3 and 4
        // have no entry, so leaving them unmarks nothing.
        for (int i = 0; i < tabFragments.length; i++) {
            if (i == tab) {
                tabFragments[i].markReady();
            } else if (i == currentTab) {
                tabFragments[i].markNotReady();
            }
        }
        // Tab 3 has no fragment: all tab fragments are hidden and the list view is shown instead.
        mineList.setVisibility(tab == TAB_MINE ? View.VISIBLE : View.GONE);
        for (int i = 0; i < tabButtons.length; i++) {
            tabButtons[i].setSelected(i == tab);
        }
        currentTab = tab;
        WhistleUtils.updateRunState(tab, null);
    }

    /**
     * Opens the disclaimer when the school's config asks for it and the user has not agreed to
     * this text yet.
     */
    public void checkDisclaimer() {
        CloudConfig.DisclaimerBean disclaimer = application.cloudConfig.getDisclaimer();
        // No disclaimer, or one not marked to show, ends the check.
        if (disclaimer == null || !disclaimer.isShow()) {
            return;
        }
        // The disclaimer last agreed to, stored as Gson JSON; empty when none was stored.
        String last = PreferenceUtils.getString("last_show_disclaimer", "");
        // Agreement counts only if the flag is set and the stored disclaimer equals the current
        // one, so a changed disclaimer is shown again even after an earlier agreement.
        boolean agreed = PreferenceUtils.getBoolean("has_agree_disclaimer", false)
                && !TextUtils.isEmpty(last)
                && disclaimer.equals(WhistleUtils.gson.fromJson(last, CloudConfig.DisclaimerBean.class));
        if (!agreed) {
            startActivity(new Intent(this, DisclaimerActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // The length check keeps tabs 3 and 4 out of the array; while the current tab's fragment
        // is ready, back is consumed and the activity stays open.
        if (currentTab < tabFragments.length && tabFragments[currentTab].isReady()) {
            return;
        }
        super.onBackPressed();
    }
}
