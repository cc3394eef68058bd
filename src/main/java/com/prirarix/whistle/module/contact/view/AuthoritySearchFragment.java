/*
 * Lets the user search organizations, identities and users by keyword and tick them for selection.
 * A keyword confirmed with Enter or the retry button first runs clearSearch, then search. search
 * requests up to 100 records at a time, using loadedCount as the offset, and the list's hit button
 * calls search again for the next page. Each response becomes row maps for one MultiLayoutAdapter.
 * When the ReceiverSelectionManager already holds a matching selected bean, the row uses that
 * instance, so ticking it changes the selection's own object. clearSearch resets keyword, offset
 * and rows, and must run before a new keyword is searched so offsets restart at 0.
 */
package com.prirarix.whistle.module.contact.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.AnanEditText;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AuthorityBean;
import com.prirarix.whistle.common.entity.BaseOrgBean;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.OrgTreeBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.http.OrgTreePagingCallback99;
import com.prirarix.whistle.common.http.OrgTreeTypeToken100;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;
import com.prirarix.whistle.common.utils.CheckBtnResID;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.OrgTreeAdapterBuilder;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.whistle.common.widget.SearchEditText;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索页面
 */
public final class AuthoritySearchFragment extends Fragment implements View.OnKeyListener {
    //是否显示搜索结果
    boolean resultsVisible;
    //搜索入口
    SearchEditText searchEditText;
    //搜索内容
    AnanEditText searchInput;
    //父布局
    View rootView;
    // 无结果 layout
    private WhistleLoadingView loadingView;
    // 搜索结果显示
    FanrRefreshListView resultListView;
    // Activity
    Activity activity;
    // 当前查询关键字
    String currentKeyword;
    // 查询结果的数据
    private List<Map<String, Object>> resultItems = new ArrayList<Map<String, Object>>();
    // 查询结果的数据适配器
    MultiLayoutAdapter resultAdapter;
    // Item 的布局文件
    private int[] itemLayout = new int[] {R.layout.item_list_fm};
    // Item 的字段key
    private String[] itemKeys = new String[] {"name", "head", "show_arrow", "isSelected",
            "onItemClick", "onCheckedChange", "showUserOrg", "userOrg", "isTeacher"};
    // Item 字段key的对应View ID
    private int[] itemViewIds = new int[] {R.id.tv_item_name, R.id.iv_item_head, R.id.iv_item_right,
            R.id.cb_item, R.id.ll_item, R.id.cb_item, R.id.tv_item_desc, R.id.tv_item_desc, R.id.tv_item_name};
    //被选择父对象
    private BaseOrgBean selectParent;
    private Map<String, OrgUserBean> userInfoMap;
    private Map<String, OrgInfoBean> orgInfoMap;
    /**
     * Shared selection state; search uses isSelected and findSelected on it so a result row reuses
     * an already-selected bean instead of a fresh one.
     */
    ReceiverSelectionManager selectionManager;
    // 已从服务器加载的记录数
    private int loadedCount;

    /**
     * Builds the search bar, the empty/loading view and the result list, and wires their
     * listeners. The adapter is bound to resultItems by reference, so later code only mutates that
     * list and calls notifyDataSetChanged.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        // Every org and user row built from results gets this as its select parent.
        selectParent = OrgInfoBean.getSearchOrg();
        activity = getActivity();
        selectionManager = WhistleApplication.getInstance2().getPersonalManager();
        orgInfoMap = selectionManager.getOrgInfoMap();
        userInfoMap = selectionManager.getOrgUserMap();
        searchEditText = (SearchEditText) view.findViewById(R.id.fm_search_et);
        // Starting a search expands the panel and shows the cancel button; it does nothing once
        // the fragment has no activity.
        searchEditText.startListener = new SearchEditText.OnSearchStartListener() {

            @Override
            public void onSearchStart() {
                if (activity == null) {
                    return;
                }
                rootView.setVisibility(View.VISIBLE);
                searchEditText.setCancelVisibility(true);
                setResultVisible(true);
            }
        };
        // Cancel clears the input and collapses the views first, so the UI resets even without an
        // activity; only the result reset via clearSearch is skipped in that case.
        searchEditText.cancelListener = new SearchEditText.OnSearchCancelListener() {

            @Override
            public void onSearchCancel() {
                searchEditText.setInputClear();
                rootView.setVisibility(View.GONE);
                searchEditText.setCancelVisibility(false);
                setResultVisible(false);
                if (activity == null) {
                    return;
                }
                // 销毁当前 手动释放资源
                clearSearch();
            }

        };
        // 无结果 layout
        loadingView = (WhistleLoadingView) view.findViewById(R.id.loading_search);
        loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
        loadingView.setEmptyTitle(R.string.search_results_empty);
        searchInput = searchEditText.editText;
        // The input gets a 1000 ms timeout; the OnTimeoutListener set below receives the input
        // text through onSuccess.
        searchInput.setTimeout(1000L);
        // Routes key events from the input to onKey, which handles Enter.
        searchInput.setOnKeyListener(this);
        // 监听文字改变，防止删除结果后晚上释放无任何结果
        searchInput.setTimeoutListener(new AnanEditText.OnTimeoutListener() {

            @Override
            public void onSuccess(String str) {
                // Typed text that no longer matches the searched keyword drops its results.
                if (!TextUtils.equals(str.trim(), currentKeyword)) {
                    // Example: after searching "math" the user edits the box to "mat"; "mat"
                    // differs from "math", so the old rows are cleared. If currentKeyword is
                    // already empty (after a clear or a failed request) nothing happens.
                    if (!TextUtils.isEmpty(currentKeyword)) {
                        clearSearch();
                    }
                    return;
                }
            }

        });
        // 查询结果显示
        resultListView = (FanrRefreshListView) view.findViewById(R.id.lv_search_result);
        // Pull-to-refresh is off; more results come only through the hit-button listener below.
        resultListView.setRefreshEnabled(false);
        resultListView.setOnHitBtnListener(new FanrRefreshListView.OnHitBtnListener() {

            @Override
            public void HitBtnListener() {
                // Fetches the next page for the same keyword; search reads loadedCount as the
                // offset, so this appends rather than restarts.
                search(currentKeyword);
            }
        });

        // 初始化数据
        Map<Integer, String[]> itemKeysMap = new HashMap<Integer, String[]>();
        // All rows use the single layout, so both maps have one entry keyed by that layout id;
        // itemKeys and itemViewIds are matched by position.
        itemKeysMap.put(itemLayout[0], itemKeys);
        Map<Integer, int[]> itemViewIdsMap = new HashMap<Integer, int[]>();
        itemViewIdsMap.put(itemLayout[0], itemViewIds);
        resultAdapter = new MultiLayoutAdapter(activity, resultItems, itemLayout, itemKeysMap, itemViewIdsMap,
                ImageLoaderUtils.defaultOptions);
        // Binds the name view with the teacher-flag binder, which is fed the "isTeacher" value
        // that itemKeys places at index 8.
        resultAdapter.viewBinder = OrgTreeAdapterBuilder.teacherFlagBinder(R.id.tv_item_name);
        // 初始化ListView 添加item点击监听事件
        resultAdapter.customBinder = new MultiLayoutAdapter.CustomBinder() {

            // Attaches the click listeners stored in each row map, because they are listener
            // objects rather than text or images the adapter can set itself.
            @SuppressWarnings("unchecked")
            @Override
            public void bindCustomView(int layoutId, View itemView, int keyIndex, Object itemData, String key) {
                ViewHolder holder;
                // A recycled view keeps its holder in the tag, and the holder is repointed at the
                // current row's map on every bind.
                if (itemView.getTag() == null) {
                    holder = new ViewHolder();
                }else{
                    holder = (ViewHolder) itemView.getTag();
                }
                holder.refer = (Map<String, Object>) itemData;
                // Index 4 ("onItemClick") binds to the row layout and index 5 ("onCheckedChange")
                // binds to the check view. Other indexes are left to the adapter's normal binding.
                switch (keyIndex) {
                    case 4:
                        itemView.setTag(holder);
                        itemView.setOnClickListener((View.OnClickListener) holder.refer.get(itemKeys[4]));
                        break;
                    case 5:
                        itemView.setTag(holder);
                        itemView.setOnClickListener((View.OnClickListener) holder.refer.get(itemKeys[5]));
                        break;
                }
            }
        };
        resultListView.setAdapter(resultAdapter);
        
        loadingView.listener = new WhistleLoadingView.ActionListener() {

            @Override
            public void onRetryClick() {
                // Retry starts the trimmed input over from offset 0; an empty input only shows a
                // toast.
                String text = searchInput.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    ToastUtils.makeText(activity, R.string.search_string_cannot_be_empty, 0).show();
                } else {
                    // 重新查询关键字
                    clearSearch();
                    currentKeyword = text;
                    search(text);
                }
            }

            @Override
            public void onEmptyClick(View emptyView) {
            }
        };
        return view;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down half of Enter starts a search, so one press does not search twice.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 键盘回车键
            String text = searchInput.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                ToastUtils.makeText(activity, R.string.search_string_cannot_be_empty, 0).show();
            } else {
                InputMethodManager imm = (InputMethodManager) searchInput.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // 隐藏键盘
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(searchInput.getApplicationWindowToken(), 0);
                }
                // Clearing resets loadedCount, so the new keyword is requested from offset 0.
                clearSearch();
                currentKeyword = text;
                search(text);
            }
        }
        // Returns false so the input still gets its normal handling of the key.
        return false;
    }

    /**
     * 查询
     * 
     * @param keyword 查询关键字
     */
    public final void search(final String keyword) {
        // State 1 puts the loading view into its loading state while the request runs.
        loadingView.setState(1);
        WhistleHttpApi api = WhistleHttpApi.getInstance(activity);
        // The offset is captured now, so a response that arrives later cannot change which page
        // this request asked for.
        int offset = loadedCount;
        DefaultResponseListener listener = new DefaultResponseListener(loadingView) {

                    @Override
                    public void onSuccess(HttpResponse2 response) {
                        OrgTreeBean searchResult = (OrgTreeBean)((DataObject) response.data).getData();
                        // An empty first page (offset 0, no orgs and no users), or no result at
                        // all, shows the empty state, and the row list is left as it was.
                        if(searchResult == null || (searchResult.getOrg().size() == 0
                                && searchResult.getUser().size() == 0
                                && searchResult.getOffset() == 0)){
                            loadingView.setState(0);
                            return;
                        }
                        // A response is applied only if its search string still equals the trimmed
                        // input; older responses fall through to the empty check below without
                        // adding rows.
                        if(searchResult.getSearchStr().equals(searchInput.getText().toString().trim())){
                            int resultSize = searchResult.getOrg().size() + searchResult.getUser().size();
                            // A first page replaces rows from any earlier page.
                            if (searchResult.getOffset() == 0 && resultItems.size() > 0) {
                                resultItems.clear();
                            }
                            // Example: a response at offset 100 with 60 orgs and 40 users sets
                            // loadedCount to 200 for the next page.
                            loadedCount = searchResult.getOffset() + resultSize;

                            List<OrgInfoBean> lstOrgInfo = searchResult.getOrg();
                            if(lstOrgInfo.size() != 0){
                                for (OrgInfoBean orgInfo : lstOrgInfo) {
                                    //将身份按身份名称去重
                                    Map<String, AuthorityBean> temp = new HashMap<String, AuthorityBean>();
                                    // The label map is new for each org, so labels are
                                    // de-duplicated within one org's authority list only. Each
                                    // distinct label yields one row.
                                    for (AuthorityBean authorityBean : orgInfo.getAuth()) {
                                        if(temp.containsKey(authorityBean.getRecv_user_lable())){
                                            continue;
                                        }else{
                                            temp.put(authorityBean.getRecv_user_lable(), authorityBean);
                                        }
                                        // Each label gets its own clone of the org, so the label
                                        // and selection state of one row do not leak into another.
                                        OrgInfoBean clone = (OrgInfoBean) orgInfo.clone();
                                        clone.setRecv_user_lable(authorityBean.getRecv_user_lable());
                                        clone.setSelectParent(selectParent);
                                        if(selectionManager.isSelected(clone)){
                                            clone = (OrgInfoBean) selectionManager.findSelected(clone);
                                        }
                                        Map<String, Object> item = new HashMap<String, Object>();
                                        String professional = "";
                                        List<OrgInfoBean> lstOrgTree = clone.getOrgPath();
                                        // The second-to-last entry of the org path is taken as the
                                        // parent name. With a path of three orgs A, B, C the row
                                        // reads "<org name>(B)". With a path of one or none, only
                                        // the org name is shown.
                                        if(lstOrgTree != null  && lstOrgTree.size() > 1){
                                            OrgInfoBean oibOrgInfo = lstOrgTree.get(lstOrgTree.size() - 2);
                                            professional = oibOrgInfo.getName();
                                        }
                                        if(TextUtils.isEmpty(professional)){
                                            professional = orgInfo.getName();
                                        }else{
                                            professional = orgInfo.getName() + "(" + professional + ")";
                                        }
                                        // The name is shown with currentKeyword highlighted.
                                        item.put(itemKeys[0], DisplayUtils.highlightText(activity, professional, currentKeyword));
                                        item.put(itemKeys[1], orgInfo);
                                        item.put(itemKeys[2], false);
                                        item.put(itemKeys[3], clone);
                                        // The row itself has a do-nothing click listener; only the
                                        // check view (index 5) changes selection.
                                        item.put(itemKeys[4], new View.OnClickListener() {

                                            public void onClick(View v) {
                                            }
                                        });
                                        // The listener holds the clone, which may be the manager's
                                        // selected instance, so ticking updates shared selection
                                        // state.
                                        item.put(itemKeys[5], new OrgCheckClickListener(clone));
                                        String strAuthority = authorityBean == null ? "" : authorityBean.getAuthority_name();
                                        // The description line is shown only when the authority
                                        // name is non-empty, and the authority name is its text.
                                        item.put(itemKeys[6], !TextUtils.isEmpty(strAuthority));
                                        item.put(itemKeys[7], strAuthority);
                                        item.put(itemKeys[8], false);
                                        resultItems.add(item);
                                    }
                                }
                            }

                            List<OrgUserBean> lstOrgUser = searchResult.getUser();
                            if(lstOrgUser.size() != 0){
                                for (OrgUserBean orgUserBean : lstOrgUser) {
                                    // The user bean returned by the server is tagged with the
                                    // search org as parent before it is looked up in the selection
                                    // manager.
                                    orgUserBean.setSelectParent(selectParent);
                                    OrgUserBean clone = orgUserBean;
                                    // If this user is already selected, the row uses the stored
                                    // instance, so its check state matches the selection.
                                    if(selectionManager.isSelected(orgUserBean)){
                                        clone = (OrgUserBean) selectionManager.findSelected(orgUserBean);
                                    }
                                    Map<String, Object> item = new HashMap<String, Object>();
                                    item.put(itemKeys[0], DisplayUtils.highlightText(activity, orgUserBean.getName(), currentKeyword));
                                    item.put(itemKeys[1], orgUserBean);
                                    item.put(itemKeys[2], false);
                                    item.put(itemKeys[3], clone);
                                    item.put(itemKeys[4], new View.OnClickListener() {
                                        public void onClick(View v) {
                                        }
                                    });
                                    item.put(itemKeys[5], new UserCheckClickListener(clone));
                                    item.put(itemKeys[6], true);
                                    String strOrgTree = "";
                                    List<OrgInfoBean> lstOrgTree = orgUserBean.getOrgPath();
                                    if(lstOrgTree != null  && lstOrgTree.size() > 0){
                                       // Users show the last org in their path, their direct org,
                                       // as the description.
                                       OrgInfoBean oibOrgInfo = lstOrgTree.get(lstOrgTree.size() - 1);
                                       strOrgTree = oibOrgInfo.getName();
                                    }
                                    item.put(itemKeys[7], strOrgTree);
                                    // Only user rows can carry the teacher flag; org rows always
                                    // pass false.
                                    item.put(itemKeys[8], orgUserBean.isTeacher());
                                    resultItems.add(item);
                                }
                            }
                            resultAdapter.notifyDataSetChanged();
                            // 判断是否还可加载更多数据
                            if (resultSize == 100) {
                                // A page of exactly 100 matches the request limit, so another page
                                // may exist. Any smaller page ends paging.
                                resultListView.setHasMore();
                            } else {
                                resultListView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                            }
                        }
                        // The empty state also covers a stale response that arrived while no rows
                        // were shown.
                        if(resultItems.isEmpty())
                        {
                            loadingView.setState(0);
                        }else{
                            // With rows present, the base listener handles the success, with the
                            // loading view passed to it at construction.
                            super.onSuccess(response);
                        }
                    }

                    @Override
                    public void onFailure(HttpResponse2 response) {
                        super.onFailure(response);
                        // Clearing the keyword here makes the timeout listener skip its reset, and
                        // a later hit-button search sends an empty keyword.
                        currentKeyword = "";
                    }
                };
        // 请求接口
        HashMap<String, String> params = new HashMap<>();
        params.put("search", keyword);
        // The offset captured above pairs with the fixed limit of 100 that the page check in
        // onSuccess compares against.
        params.put("offset", String.valueOf(offset));
        params.put("limit", "100");
        // The paging callback receives the keyword, the offset and the listener above along with
        // the response.
        OrgTreePagingCallback99 requestListener = new OrgTreePagingCallback99(keyword, offset, listener);
        Type type = new OrgTreeTypeToken100().getType();
        HttpDispatcher.dispatch(new HttpResponse2(100035, "m=authority&a=searchAuthorityInfo", params,
                requestListener, type, HttpRequest.HttpMethod.GET));
    }

    /**
     * Records the flag even when rootView is null; the list and container are changed only once
     * rootView exists.
     */
    public final void setResultVisible(boolean isVisible) {
        resultsVisible = isVisible;
        if (rootView != null) {
            resultListView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            // Visible results make the container fill its parent; hidden results shrink it to wrap
            // the search bar.
            rootView.getLayoutParams().height = isVisible ? ViewGroup.LayoutParams.MATCH_PARENT
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            rootView.requestLayout();
        }
    }

    /**
     * 重置搜索条件和内容
     */
    final void clearSearch() {
        // Resets the keyword and offset together so the next search starts a fresh first page.
        currentKeyword = "";
        loadedCount = 0;
        loadingView.hide();
        if (resultItems != null) {
            resultItems.clear();
            resultAdapter.notifyDataSetChanged();
        }
        // With no rows left, the list shows its no-more footer, so the hit button does not fetch
        // an empty keyword's next page.
        resultListView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
    }

    /**
     * 点击用户checkBox 的监听事件
     */
    private final class UserCheckClickListener implements View.OnClickListener {
        /**
         * The bean whose selection flag this listener flips; it is the manager's instance when the
         * user was already selected.
         */
        private OrgUserBean orgUser;

        public UserCheckClickListener(OrgUserBean user) {
            this.orgUser = user;
        }

        /**
         * Flips the bean's flag, sets the check image to match the new state, then broadcasts so
         * listeners of that action refresh their selected-user views.
         */
        @Override
        public final void onClick(View v) {
            // 判断当前是否已经选中
            boolean isSelected = orgUser.isSelected();
            // 设置选中状态
            orgUser.setSelected(!isSelected);
            // 当前选中
            int imageId = !isSelected ? CheckBtnResID.CHECKED.getResId() : CheckBtnResID.UNCHECKED
                    .getResId();
            // 设置选中状态为反状态
            ((ImageView) v).setImageResource(imageId);
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.update_selected_user_from_search");
        }
    }

    /**
     * 点击机构或身份 checkBox 的监听事件
     */
    private final class OrgCheckClickListener implements View.OnClickListener {
        /**
         * The org clone for one authority label, or the manager's stored instance if that clone
         * was already selected.
         */
        private OrgInfoBean orgInfo;

        public OrgCheckClickListener(OrgInfoBean selectOrg) {
            this.orgInfo = selectOrg;
        }

        /**
         * Same toggle as for users: flip the flag, swap the check image, broadcast the update.
         */
        @Override
        public final void onClick(View v) {
            // 判断当前是否已经选中
            boolean isSelected = orgInfo.isSelected();
            // 设置选中状态
            orgInfo.setSelected(!isSelected);
            // 当前未选中
            int imageId = !isSelected ? CheckBtnResID.CHECKED.getResId() : CheckBtnResID.UNCHECKED
                    .getResId();
            // 设置选中状态为反状态
            ((ImageView) v).setImageResource(imageId);
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.update_selected_user_from_search");
        }
    }

    /**
     * Holds the data map of the row its view shows.
     */
    private static final class ViewHolder {
        /**
         * The row map most recently bound to the view that holds this holder in its tag.
         */
        Map<String, Object> refer;
    }
}
