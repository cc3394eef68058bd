/*
 * Hosts an organisation-browsing screen whose levels show as a breadcrumb bar above a stack of
 * child fragments. Two parallel lists stay in step: crumbViews holds one crumb per level and
 * fragmentStack holds that level's fragment, with the root crumb paired to listFragment.
 * pushFragment grows both lists by one, and tapping a crumb trims both back to that crumb and
 * removes the popped fragments in one transaction. The back button calls isReady, which walks back
 * one level by clicking the second-to-last crumb. The start_for launch extra picks the title, and
 * in mode 2 it also registers a receiver that returns a picked user to the caller.
 */
package com.prirarix.whistle.module.contact.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.IphoneTitleBar;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.AppBaseFragment;
import com.prirarix.baselib.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "UseSparseArrays" })
public class ContactsFragment extends AppBaseFragment implements View.OnClickListener {
    // One crumb per level, in the same order as the children of crumbContent and the entries of
    // fragmentStack, so one index addresses all three.
    List<View> crumbViews = new ArrayList<>();
    LinearLayout crumbContent;
    HorizontalScrollView crumbScroll;
    // Launch mode from the start_for intent extra, -1 when absent; values 1 and 2 change the
    // title, and 2 also registers selectUserReceiver.
    public int startFor;
    private OrgListFragment allGroupItem;
    private ContactGroupFragment listFragment;
    private OrgTreeSearchFragment searchFragment;
    private BroadcastReceiver selectUserReceiver;
    private TextView rootCrumb;
    private TextView backView;
    private TextView closeView;
    public int index;
    // Fragment for each crumb level; entry 0 is listFragment, added at the end of
    // createContentView.
    List<Fragment> fragmentStack = new ArrayList<>();
    private View.OnClickListener crumbClickListener = new ContinuousClickListener(400) {
        @Override
        public final void onContinuousClick(View v) {
            // The tapped crumb becomes the last level, so it disables itself; pushFragment
            // re-enables it when a deeper level is added.
            v.setEnabled(false);
            // Everything after the tapped crumb is popped. With crumbs root, A, B and a tap on A,
            // indexOf gives 1, so index is 2 and one crumb view, one list entry and fragment B are
            // removed.
            int index = ContactsFragment.this.crumbViews.indexOf(v) + 1;
            ContactsFragment.this.crumbContent.removeViews(index, ContactsFragment.this.crumbContent.getChildCount() - index);
            int size = ContactsFragment.this.crumbViews.size();
            // Each pass drops the last entry, so the loop runs size - index times and leaves
            // exactly index crumbs.
            for (int j = index; j < size; j++) {
                ContactsFragment.this.crumbViews.remove(ContactsFragment.this.crumbViews.size() - 1);
            }
            FragmentTransaction transaction = ContactsFragment.this.getChildFragmentManager().beginTransaction();
            int size2 = ContactsFragment.this.fragmentStack.size();
            // The animation is set before each remove so it applies to that removal; all removals
            // go out in the single commit below.
            for (int k = index; k < size2; k++) {
                transaction.setCustomAnimations(R.anim.fm_left_in, R.anim.fm_right_out);
                transaction.remove(ContactsFragment.this.fragmentStack.get(ContactsFragment.this.fragmentStack.size() - 1));
                ContactsFragment.this.fragmentStack.remove(ContactsFragment.this.fragmentStack.size() - 1);
            }
            transaction.commit();
            ContactsFragment.this.updateBackVisibility();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // startFor must be set before createContentView reads it to choose the title and the
        // receiver.
        this.startFor = getActivity().getIntent().getIntExtra("start_for", -1);
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        return contentView;
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container) {
        View content = inflater.inflate(R.layout.activity_contacts, null);
        int title = R.string.contacts;
        // Any other value, including the -1 default, keeps the contacts title.
        switch (this.startFor) {
            case 1:
                title = R.string.create_new_chat;
                break;
            case 2:
                title = R.string.gift_contacts;
                break;
        }
        setTitle(title);
        // Only in gift mode, a user picked in a class list comes back to the gift screen as the
        // result, and the activity closes. The receiver is unregistered in onDestroy.
        if (this.startFor == 2) {
            this.selectUserReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    // -1 is Activity.RESULT_OK; the broadcast's extras go into the result intent
                    // before the activity closes.
                    ContactsFragment.this.activity.setResult(-1, new Intent().putExtras(intent));
                    ContactsFragment.this.activity.finish();
                }
            };
            BroadcastUtils.registerReceiver(this.selectUserReceiver, "com.prirarix.whistle.select_user_from_class");
        }
        this.crumbScroll = (HorizontalScrollView) content.findViewById(R.id.crumb_bar_hsv);
        this.crumbContent = (LinearLayout) content.findViewById(R.id.crumb_bar_content);
        // Runs after every layout pass and scrolls to the right edge, so the newest crumb stays in
        // view after crumbs are added or removed.
        this.crumbContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                ContactsFragment.this.crumbScroll.smoothScrollTo(ContactsFragment.this.crumbContent.getWidth(), 0);
            }
        });
        // 8 is View.GONE: the bar stays hidden while only the root level exists; pushFragment
        // shows it and a tap on the root crumb hides it again.
        this.crumbScroll.setVisibility(8);
        this.searchFragment = new OrgTreeSearchFragment();
        this.searchFragment.contentView = content.findViewById(R.id.act_contacts_search);
        this.allGroupItem = new OrgListFragment();
        this.allGroupItem.orgId = "-1";
        this.allGroupItem.headerTitle = getResources().getString(R.string.all_group);
        View footView = View.inflate(this.activity, R.layout.footer_view_custom_org, null);
        footView.findViewById(R.id.footer_view_ll_item).setOnClickListener(this);
        this.allGroupItem.footerView = footView;
        this.listFragment = new ContactGroupFragment();
        // The search fragment replaces the search container, while listFragment becomes the first
        // fragment in the list container; pushFragment later adds deeper levels on top of it in
        // that same container.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.act_contacts_search, this.searchFragment);
        transaction.add(R.id.act_contacts_list, this.listFragment);
        transaction.commit();
        this.rootCrumb = (TextView) View.inflate(this.activity, R.layout.item_crumb, null);
        this.rootCrumb.setText(R.string.all_group);
        // -2 is WRAP_CONTENT for both sides; each crumb gets a 5 dp left margin, the same as in
        // pushFragment.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMargins(UiUtils.dpToPx(this.activity, 5.0f), 0, 0, 0);
        this.rootCrumb.setLayoutParams(params);
        // Trims the same way as crumbClickListener. The root crumb sits at index 0, so index is 1
        // and every level above listFragment is removed; unlike the other crumbs, it also hides
        // the crumb bar.
        this.rootCrumb.setOnClickListener(new ContinuousClickListener(400) {
            @Override
            public final void onContinuousClick(View v) {
                v.setEnabled(false);
                ContactsFragment.this.crumbScroll.setVisibility(8);
                int index = ContactsFragment.this.crumbViews.indexOf(v) + 1;
                ContactsFragment.this.crumbContent.removeViews(index, ContactsFragment.this.crumbContent.getChildCount() - index);
                int size = ContactsFragment.this.crumbViews.size();
                for (int j = index; j < size; j++) {
                    ContactsFragment.this.crumbViews.remove(ContactsFragment.this.crumbViews.size() - 1);
                }
                ContactsFragment.this.updateBackVisibility();
                FragmentTransaction transaction1 = ContactsFragment.this.getChildFragmentManager().beginTransaction();
                int size2 = ContactsFragment.this.fragmentStack.size();
                for (int i = index; i < size2; i++) {
                    transaction1.setCustomAnimations(R.anim.fm_left_in, R.anim.fm_right_out);
                    transaction1.remove(ContactsFragment.this.fragmentStack.get(ContactsFragment.this.fragmentStack.size() - 1));
                    ContactsFragment.this.fragmentStack.remove(ContactsFragment.this.fragmentStack.size() - 1);
                }
                transaction1.commit();
            }
        });
        // The root crumb goes into both crumbContent and crumbViews, and listFragment is added to
        // fragmentStack below, so index 0 means the root level in all three.
        this.crumbContent.addView(this.rootCrumb);
        this.crumbViews.add(this.rootCrumb);
        updateBackVisibility();
        this.fragmentStack.add(this.listFragment);
        return content;
    }

    @Override
    protected final View getLeftView() {
        // Back and close buttons are built only inside ContactsActivity; anywhere else no left
        // view is returned and backView stays null.
        if (!(getActivity() instanceof ContactsActivity)) {
            return null;
        }
        LinearLayout hg = IphoneTitleBar.createHorizontalLayout(this.activity);
        this.backView = (TextView) IphoneTitleBar.createBackButton(this.activity);
        this.backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // isReady doubles as the back action: it closes the search or pops one level, and
                // its boolean result is ignored here.
                ContactsFragment.this.isReady();
            }
        });
        this.backView.setPadding(UiUtils.dpToPx(this.activity, 16.0f), 0, 0, 0);
        this.closeView = (TextView) IphoneTitleBar.createTextButton(this.activity, R.string.close, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ContactsFragment.this.activity.finish();
            }
        });
        this.closeView.setTextColor(getResources().getColorStateList(R.color.title_bar_left_text_color_sel));
        this.closeView.setPadding(UiUtils.dpToPx(this.activity, 16.0f), 0, 0, 0);
        hg.addView(this.backView);
        hg.addView(this.closeView);
        return hg;
    }

    // Shows back (0, VISIBLE) only when a level beyond the root exists, otherwise hides it (8,
    // GONE). backView must already exist, so getLeftView has to have run.
    final void updateBackVisibility() {
        this.backView.setVisibility(this.crumbViews.size() > 1 ? 0 : 8);
    }

    // rootCrumb is null until createContentView builds it, and a title set before then is dropped.
    public final void setRootTitle(String title) {
        if (this.rootCrumb != null) {
            this.rootCrumb.setText(title);
        }
    }

    // Pushes one level: the fragment goes on top of fragmentStack and a crumb showing orgName
    // joins the bar, so both lists keep the same length. Example: from the root alone, one push
    // makes both sizes 2 and shows the crumb bar and the back button.
    public final void pushFragment(String orgName, OrgListFragment fragment) {
        this.fragmentStack.add(fragment);
        this.crumbScroll.setVisibility(0);
        TextView crumbView = (TextView) View.inflate(this.activity, R.layout.item_crumb, null);
        crumbView.setText(orgName);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMargins(UiUtils.dpToPx(this.activity, 5.0f), 0, 0, 0);
        crumbView.setLayoutParams(params);
        crumbView.setOnClickListener(this.crumbClickListener);
        this.crumbContent.addView(crumbView);
        // The previous last crumb may have disabled itself when tapped; re-enabling it lets the
        // user jump back to it.
        if (this.crumbViews.size() > 0) {
            this.crumbViews.get(this.crumbViews.size() - 1).setEnabled(true);
        }
        this.crumbViews.add(crumbView);
        updateBackVisibility();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fm_right_in, R.anim.fm_left_out);
        transaction.add(R.id.act_contacts_list, fragment).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case 11:
                data.getExtras();
                break;
            // Result code 13 reloads the joined groups in listFragment.
            case 13:
                this.listFragment.loadJoinedGroups();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
    }

    // Handles back in priority order: an active search is closed first, then one level is popped;
    // false means there was nothing left to undo here.
    @Override
    public final boolean isReady() {
        OrgTreeSearchFragment orgTreeSearchFragment = this.searchFragment;

        if (orgTreeSearchFragment != null && orgTreeSearchFragment.searchEditText.searching) {
            this.searchFragment.setResultVisible(false);
            this.searchFragment.searchEditText.setSearching(false);
            return true;
        } else if (this.fragmentStack.size() > 1) {
            // With more than one fragment, crumbViews has the same size as fragmentStack, so size
            // - 2 is the parent crumb; clicking it trims the current level through its listener.
            this.crumbViews.get(this.crumbViews.size() - 2).performClick();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Only gift mode registers the receiver, so the null check skips unregistering in the
        // other modes.
        if (this.selectUserReceiver != null) {
            BroadcastUtils.unregisterReceiver(this.selectUserReceiver);
        }
        super.onDestroy();
    }
}
