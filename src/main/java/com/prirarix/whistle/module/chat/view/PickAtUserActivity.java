/*
 * Lets the user pick one member of a chat group and returns that member's jid to the caller as the
 * activity result. onCreate reads the group id from the intent and wires two views: a
 * pinned-header member list with a letter side bar, and a search panel with its own adapter. It
 * then calls loadGroupMembers, which fetches the group from the chat server, asks the app's HTTP
 * API for the members' profiles, and fills dataList, allUsers and the section tables that the
 * adapter and side bar read. Typing filters allUsers into searchData, and tapping any row caches
 * that user, sets the result and finishes.
 */
package com.prirarix.whistle.module.chat.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.utils.EaseUtils;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.HanziToPinyin;
import com.mikepenz.iconics.IconicsDrawable;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.OrgTreeBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.BladeView;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.whistle.common.widget.PinnedHeaderAdapter;
import com.prirarix.whistle.common.widget.PinnedHeaderListView;
import com.prirarix.whistle.common.widget.SearchEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PickAtUserActivity extends IphoneTitleBarActivity {
    /**
     * Group whose members are listed; read from the "groupId" extra and passed to every
     * chat-server call in loadGroupMembers.
     */
    private String groupId;

    PinnedHeaderListView memberList;
    private BladeView sideBar;

    private SearchEditText searchEditText;
    ListView searchResultList;
    View listPanel;
    View searchPanel;

    /**
     * Upper-case first pinyin letters, in the order they first appear among the sorted users; the
     * same list object is handed to memberAdapter.
     */
    List<String> sectionLetters = new ArrayList<String>();
    /**
     * Maps each section letter to the pinyins of its users; only the size of each list is used, as
     * the length of that section.
     */
    Map<String, List<String>> sectionPinyins = new HashMap<String, List<String>>();
    /**
     * Start index of each section within dataList, kept parallel to sectionLetters and shared with
     * memberAdapter.
     */
    List<Integer> sectionPositions = new ArrayList<Integer>();
    /**
     * Letter to section start index, read by the side bar to decide where to scroll.
     */
    Map<String, Integer> sectionIndexMap = new HashMap<String, Integer>();

    PinnedHeaderAdapter memberAdapter;

    MultiLayoutAdapter searchAdapter;

    /**
     * Rows of the member list, one map per user keyed by dataKeys; cleared and refilled on each
     * successful load.
     */
    List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

    /**
     * Members returned by the server minus the current user, sorted by first pinyin letter; this
     * is the source that searches filter.
     */
    List<OrgUserBean> allUsers = new ArrayList<OrgUserBean>();
    List<OrgUserBean> searchUsers = new ArrayList<OrgUserBean>();

    List<Map<String, Object>> searchData = new ArrayList<Map<String, Object>>();
    /**
     * True from search start until search cancel; onBackPressed reads it to decide whether back
     * leaves search or closes the screen.
     */
    boolean searching;

    private int[] itemLayouts = new int[] {R.layout.item_select_group_member};

    /**
     * dataKeys and viewIds are parallel: the key at index i is bound to the view at index i, so
     * "onClick" goes to the info panel and "teacherFlag" goes to the name view as a Boolean; keep
     * both arrays the same length and order.
     */
    String[] dataKeys = new String[] {"userHead", "userName", "userOrg", "onClick",

    "teacherFlag"};

    private int[] viewIds = new int[] {
        R.id.item_user_head, R.id.item_user_name, R.id.item_user_org,
        R.id.item_user_info_panel, R.id.item_user_name};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_at_user);
        setIphoneTitle(R.string.title_select_group_member);
        hideTitleDivider();

        groupId = getIntent().getStringExtra("groupId");

        listPanel = findViewById(R.id.list_panel);
        searchPanel = findViewById(R.id.search_panel);

        searchEditText = (SearchEditText) findViewById(R.id.search_fake_button);
        // Starting a search swaps the panels and hides any empty view, so "no results" is not
        // shown before anything is typed.
        searchEditText.startListener = new SearchEditText.OnSearchStartListener() {

            @Override
            public void onSearchStart() {
                searching = true;
                listPanel.setVisibility(View.INVISIBLE);
                searchPanel.setVisibility(View.VISIBLE);
                View view = searchResultList.getEmptyView();
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

        };
        // Cancel restores the member list and drops the previous results so the next search starts
        // empty.
        searchEditText.cancelListener = new SearchEditText.OnSearchCancelListener() {

            @Override
            public void onSearchCancel() {
                searching = false;
                listPanel.setVisibility(View.VISIBLE);
                searchPanel.setVisibility(View.INVISIBLE);
                searchUsers.clear();
                searchData.clear();
            }

        };

        memberList = (PinnedHeaderListView) findViewById(R.id.member_list);
        searchResultList = (ListView) findViewById(R.id.search_result_list);

        sideBar = (BladeView) findViewById(R.id.list_side_bar);
        sideBar.textColor = BladeView.TextColor.BLACK;
        sideBar.onItemClickListener =
            new BladeView.OnItemClickListener() {

                @Override
                public void onItemClick(String letter) {
                    // A search entry jumps to row 0, a known letter jumps to its section start
                    // plus one, and a letter with no members leaves the index at -1 so nothing
                    // scrolls; e.g. with sections A at 0 and B at 3, tapping B scrolls to 4.
                    int index = -1;
                    if (letter.equals(BladeView.SEARCH_INDEX)) {
                        index = 0;
                    } else if (sectionIndexMap.containsKey(letter)) {
                        index = sectionIndexMap.get(letter) + 1;
                    }
                    if (index != -1) {
                        // Smooth scrolling is used on Honeycomb and later; older devices jump with
                        // setSelection.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            memberList.smoothScrollToPosition(index);
                        } else {
                            memberList.setSelection(index);
                        }
                    }
                }
            };

        memberAdapter =
            new PinnedHeaderAdapter(this, dataList, sectionLetters, sectionPositions,
                R.layout.item_select_group_member, dataKeys, viewIds);
        // Handles the head view (given a UserBean) and the name view (given the teacherFlag
        // Boolean) itself and returns false for any other view or value.
        memberAdapter.viewBinder =
            new PinnedHeaderAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, Object item) {
                    if (view.getId() == R.id.item_user_head && data instanceof UserBean) {
                        ((CustomHeadView) view).setUser((UserBean) data);
                        return true;
                    }else if (view.getId() == R.id.item_user_name && data instanceof Boolean){
                        TextView textView = (TextView)view;
                        if((Boolean)data){
                            textView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.padding_flag_teacher));
                            IconicsDrawable drawable = new IconicsDrawable(PickAtUserActivity.this, WhistleIconFont.Icon.ico_flag_teacher).colorRes(R.color.app_theme_color).sizeDp(16);
                            // setCompoundDrawables draws with the drawable's current bounds, so
                            // they are set from its minimum size first.
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            textView.setCompoundDrawables(null,null, drawable,null);
                        }else {
                            textView.setCompoundDrawablePadding(0);
                            textView.setCompoundDrawables(null,null,null,null);
                        }
                        return true;
                    }
                    return false;
                }

            };
        memberList.setAdapter(memberAdapter);
        // The adapter also listens to scrolling, which lets it keep the pinned header in step with
        // the visible section.
        memberList.setOnScrollListener(memberAdapter);
        View headerView =
            LayoutInflater.from(this).inflate(R.layout.divider_list_title, memberList, false);
        memberList.setPinnedHeaderView(headerView);

        // MultiLayoutAdapter takes keys and view ids per layout; its only layout reuses the member
        // list's arrays, so search rows look the same as list rows.
        Map<Integer, String[]> dataKeysArray = new HashMap<Integer, String[]>();
        dataKeysArray.put(itemLayouts[0], dataKeys);
        Map<Integer, int[]> viewIdsArray = new HashMap<Integer, int[]>();
        viewIdsArray.put(itemLayouts[0], viewIds);

        searchAdapter =
            new MultiLayoutAdapter(this, searchData, itemLayouts,
                dataKeysArray, viewIdsArray, 0, 0);
        // Same binding rules as the member list binder.
        searchAdapter.viewBinder =
            new MultiLayoutAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View view, Object data, Object textRepresentation) {
                    if (view.getId() == R.id.item_user_head && data instanceof UserBean) {
                        ((CustomHeadView) view).setUser((UserBean) data);
                        return true;
                    }else if (view.getId() == R.id.item_user_name && data instanceof Boolean){
                        TextView textView = (TextView)view;
                        if((Boolean)data){
                            textView.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.padding_flag_teacher));
                            IconicsDrawable drawable = new IconicsDrawable(PickAtUserActivity.this, WhistleIconFont.Icon.ico_flag_teacher).colorRes(R.color.app_theme_color).sizeDp(16);
                            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                            textView.setCompoundDrawables(null,null, drawable,null);
                        }else {
                            textView.setCompoundDrawablePadding(0);
                            textView.setCompoundDrawables(null,null,null,null);
                        }
                        return true;
                    }
                    return false;
                }

            };
        searchResultList.setAdapter(searchAdapter);

        // This loading view becomes the search list's empty view with an empty icon and title;
        // onSearchStart hides it until text arrives.
        final WhistleLoadingView view = new WhistleLoadingView(this);
        view.setEmptyIcon(R.drawable.icon_app_or_file_empty);
        view.setEmptyTitle(R.string.search_results_empty);
        WhistleUtils.setEmptyView(searchResultList, view);
        searchEditText.editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Results are rebuilt from scratch on every change: non-empty text re-attaches the
                // empty view if it was removed and refills searchData, while empty text detaches
                // it so a blank query shows nothing.
                if (s.length() > 0) {
                    if (searchResultList.getEmptyView() == null) {
                        searchResultList.setEmptyView(view);
                    }
                    view.setState(0);
                    searchUsers.clear();
                    searchData.clear();
                    for (final OrgUserBean user : allUsers) {
                        // A user matches when the name contains the text (case-sensitive) or the
                        // pinyin contains it ignoring case; e.g. "Zh" matches pinyin "zhangsan".
                        if (user.getName().contains(s) || user.getPinyin().toLowerCase()
                            .contains(s.toString().toLowerCase())) {
                            searchUsers.add(user);
                            String name = s.toString();
                            Map<String, Object> item = new HashMap<String, Object>();
                            item.put(dataKeys[0], user);
                            if (name == null) {
                                item.put(dataKeys[1], user.getName());
                            } else {
                                // The name is shown with the typed text highlighted.
                                item.put(dataKeys[1],
                                    DisplayUtils.highlightText(PickAtUserActivity.this, user.getName(),
                                        name));
                            }
                            // Second line shows the organisation name followed by the user's title
                            // text.
                            item.put(dataKeys[2], user.getOrg_name()+WhistleUtils.getTitleText(user));
                            // Clicking stores the user in the shared user cache under its user id,
                            // then returns its jid with RESULT_OK and closes the screen.
                            item.put(dataKeys[3],new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    application.noticeManagerRef.userCache.put(user.getUser_id(), user);

                                    Intent data = new Intent();
                                    data.putExtra("userJid", user.getJid());
                                    setResult(RESULT_OK, data);
                                    finish();
                                }
                            });
                            item.put(dataKeys[4],user.isTeacher());
                            searchData.add(item);
                        }
                    }
                    searchAdapter.notifyDataSetChanged();
                } else {
                    searchResultList.setEmptyView(null);
                    searchUsers.clear();
                    searchData.clear();
                    searchAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}

        });

        // Retry reruns the whole load, starting again with the chat-server fetch.
        setLoadingViewListener(new WhistleLoadingView.ActionListener() {

            @Override
            public void onRetryClick() {
                loadGroupMembers();
            }

            @Override
            public void onEmptyClick(View view) {}
        });
        loadGroupMembers();
        setHideIMEWithoutEt(true);
    }

    /**
     * Runs asynchronously in stages: fetch the group from the chat server, fetch its members, send
     * their ids to getImUserInfo, then build the list in the HTTP listener; a chat-server error
     * instead shows a toast and changes the loading view state.
     */
    final void loadGroupMembers() {
        EMGroup group = EMClient.getInstance().groupManager().getGroup(groupId);
        EMClient.getInstance().groupManager()
            .asyncGetGroupFromServer(groupId, new EMValueCallBack<EMGroup>() {

                @Override
                public void onSuccess(EMGroup value) {
                    try {
                        // Synchronous fetch of up to 1000 members starting from an empty cursor; a
                        // failure is only printed, and the member list is then read from the
                        // returned group as it stands.
                        EMClient
                            .getInstance()
                            .groupManager()
                            .fetchGroupMembers(groupId, "",
                                1000);
                    } catch (HyphenateException e) {
                        e.printStackTrace();
                    }
                    List members = EaseUtils.getMemberList(value);
                    Map<String, Object> param = new HashMap<String, Object>();
                    param.put("user", members);
                    // Request body is a JSON object whose "user" field holds the member list, e.g.
                    // {"user":[id1,id2]}.
                    String strParam = WhistleUtils.gson.toJson(param);
                    DefaultResponseListener listener =
                        new DefaultResponseListener(actLoadingView) {

                            @SuppressWarnings("unchecked")
                            @Override
                            public void onSuccess(HttpResponse2 response) {
                                super.onSuccess(response);
                                DataObject responseData =
                                    (DataObject) response.data;
                                // Both lists are emptied before filling, so a retry does not
                                // duplicate users.
                                allUsers.clear();
                                dataList.clear();
                                allUsers.addAll(((OrgTreeBean) responseData.getData())
                                    .getUser());
                                UserBean user = null;
                                for (UserBean item : allUsers) {
                                    // Normalises pinyin: a missing one is taken from the first
                                    // HanziToPinyin token of the name, an existing one has its
                                    // dots removed, e.g. "zhang.san" becomes "zhangsan"; the same
                                    // pass finds the current user by id.
                                    if (TextUtils.isEmpty(item.getPinyin())){
                                        item.setPinyin(HanziToPinyin.getInstance().get(item.getName()).get(0).target);
                                    }else {
                                        item.setPinyin(item.getPinyin().replaceAll("\\.", ""));
                                    }
                                    if (application.getCurrentUser().getId()
                                        .equals(item.getId())) {
                                        user = item;
                                    }
                                }
                                // 去掉自己
                                allUsers.remove(user);
                                // Sorts by the lower-cased first pinyin letter only;
                                // Collections.sort is stable, so users sharing a letter keep their
                                // server order, and each letter forms one contiguous run, which
                                // the section tables below rely on.
                                Collections.sort(allUsers, new java.util.Comparator() {
                                    public int compare(Object v1, Object v2) {
                                        return ((UserBean) v1).getPinyin().substring(0, 1)
                                            .toLowerCase()
                                            .compareTo(
                                                ((UserBean) v2).getPinyin().substring(0, 1)
                                                    .toLowerCase());
                                    }
                                });
                                // Builds each row with the same keys and click behaviour as the
                                // search results, without highlighting.
                                for (final OrgUserBean item : allUsers) {
                                    String name = null;
                                    Map<String, Object> data = new HashMap<String, Object>();
                                    data.put(dataKeys[0], item);
                                    if (name == null) {
                                        data.put(dataKeys[1], item.getName());
                                    } else {
                                        data.put(dataKeys[1],
                                            DisplayUtils.highlightText(PickAtUserActivity.this,
                                                item.getName(), name));
                                    }
                                    data.put(dataKeys[2], item.getOrg_name()+WhistleUtils.getTitleText(item));
                                    data.put(dataKeys[3], new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            application.noticeManagerRef.userCache.put(
                                                item.getUser_id(), item);

                                            Intent data = new Intent();
                                            data.putExtra("userJid", item.getJid());
                                            setResult(RESULT_OK, data);
                                            finish();
                                        }

                                    });
                                    data.put(dataKeys[4],item.isTeacher());
                                    dataList.add(data);
                                    // A letter not seen before opens a new section at the end;
                                    // because the users are sorted, each letter's users arrive
                                    // together.
                                    String label =
                                        item.getPinyin()
                                            .substring(0, 1).toUpperCase();
                                    if (sectionLetters.contains(label)) {
                                        sectionPinyins.get(label).add(item.getPinyin());
                                    } else {
                                        sectionLetters.add(label);
                                        List<String> pinyins = new ArrayList<String>();
                                        pinyins.add(item.getPinyin());
                                        sectionPinyins.put(label, pinyins);
                                    }
                                }
                                // Section starts are running totals of section sizes; e.g.
                                // sections A(2), B(3), C(1) give positions 0, 2 and 5.
                                int position = 0;
                                for (int i = 0; i < sectionLetters.size(); i++) {
                                    sectionIndexMap.put(sectionLetters.get(i), position);
                                    sectionPositions.add(position);
                                    position += sectionPinyins.get(sectionLetters.get(i)).size();
                                }
                                // Notified only after dataList and all section tables are filled,
                                // so the adapter never sees rows without their sections.
                                memberAdapter.notifyDataSetChanged();
                            }
                        };
                    // Message the listener shows when the member info request fails.
                    listener.errorMessage = "获取群成员列表失败，请稍后重试";
                    WhistleHttpApi.getInstance().getImUserInfo(strParam, listener);
                }

                @Override
                public void onError(int error, String errorMsg) {
                    // Posted to the main handler so the toast and loading view change run on the
                    // main thread.
                    application.getMainHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            showToast("获取群成员列表失败，请稍后重试");
                            setLoadingViewState(2);
                        }

                    });
                }

            });
    }

    @Override
    protected View createLeftView() {
        // Left title button shows a cancel label instead of the default text.
        TextView left = (TextView) generateDefaultLeftView();
        left.setText(R.string.cancel);
        return left;
    }

    @Override
    public void onBackPressed() {
        // Back during a search only leaves search mode; otherwise the screen closes without
        // setting a result, so the caller gets RESULT_CANCELED.
        if (searching) {
            searchEditText.setSearching(false);
        } else {
            finish();
        }
    }

}
