/*
 * Searches the org tree for users by keyword and shows the results in a paged list built by
 * OrgTreeAdapterBuilder. Enter or retry stores the trimmed keyword in searchKeyword, runs
 * resetSearch, and then search. search sends the current row count as the offset and appends or
 * replaces rows in the builder's own item list, which is the adapter's backing data.
 * currentKeyword is the last text confirmed with Enter, and searchKeyword is the keyword whose
 * results are showing; the timeout listener clears results when the two differ. Start and
 * visibility changes also record statistics events.
 */
package com.prirarix.whistle.module.contact.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;

import com.prirarix.baselib.widget.AnanEditText;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.entity.OrgTreeBean;
import com.prirarix.whistle.common.feedback.FeedbackConfig;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.OrgTreePagingCallback32;
import com.prirarix.whistle.common.http.OrgTreeTypeToken33;
import com.prirarix.whistle.common.utils.OrgTreeAdapterBuilder;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.SearchEditText;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组织机构树搜索界面
 */
public final class OrgTreeSearchFragment extends BaseFragment implements View.OnKeyListener {

    // 无结果 layout
    private WhistleLoadingView loadingView;
    //父布局
    View contentView;
    // 搜索结果显示
    FanrRefreshListView resultListView;

    private BaseAdapter resultAdapter;
    //结果数据
    private List<Map<String, Object>> resultItems;
    // 查询结果
    protected OrgTreeBean searchResult;
    //搜索入口
    SearchEditText searchEditText;
    //搜索内容
    AnanEditText searchInput;
    Activity activity;
    // 当前查询关键字
    private String currentKeyword;
    // 关键字
    String searchKeyword;
    // 数据适配器构建类
    private OrgTreeAdapterBuilder adapterHelper;

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        activity = getActivity();
        searchEditText = (SearchEditText) view.findViewById(R.id.fm_search_et);
        // Starting a search expands the result area, shows cancel and counts a statistics event;
        // it does nothing without an activity.
        searchEditText.startListener = new SearchEditText.OnSearchStartListener() {

            @Override
            public void onSearchStart() {
                if (activity == null) {
                    return;
                }
                setResultVisible(true);
                searchEditText.setCancelVisibility(true);
                StatisticsUtils.onCountEvent(application, "047");
            }
        };
        searchEditText.cancelListener = new SearchEditText.OnSearchCancelListener() {

            @Override
            public void onSearchCancel() {
                // Views collapse first; results are reset only while an activity exists.
                searchEditText.setInputClear();
                setResultVisible(false);
                searchEditText.setCancelVisibility(false);
                if (activity == null) {
                    return;
                }
                //清除历史搜索数据
                resetSearch();
            }

        };
        searchInput = searchEditText.editText;
        searchInput.setTimeout(1000L);
        searchInput.setOnKeyListener(this);
        // 监听文字改变，防止删除结果后晚上释放无任何结果
        searchInput.setTimeoutListener(new AnanEditText.OnTimeoutListener() {

            @Override
            public void onSuccess(String str) {
                // The typed text passed in is not used. Results are cleared when the last Enter
                // keyword differs from the shown one, for example after a retry searched text that
                // was never confirmed with Enter, or after a failure emptied searchKeyword (then
                // nothing is cleared).
                if (!TextUtils.equals(currentKeyword, searchKeyword)) {
                    if (!TextUtils.isEmpty(searchKeyword)) {
                        resetSearch();
                    }
                    return;
                }
            }

        });
        // 无结果 layout
        loadingView = (WhistleLoadingView) view.findViewById(R.id.loading_search);
        // 查询结果显示
        resultListView = (FanrRefreshListView) view.findViewById(R.id.lv_search_result);
        resultListView.setOnHitBtnListener(new FanrRefreshListView.OnHitBtnListener() {

            @Override
            public void HitBtnListener() {
                // Requests the next page; search takes the current row count as the offset.
                search(searchKeyword);
            }
        });

        // 初始化数据
        adapterHelper = new OrgTreeAdapterBuilder((ContactsFragment)getParentFragment(), hostActivity);
        // Starts from an empty tree; the flag true is passed to the builder's adapter
        // construction.
        resultAdapter = adapterHelper.buildAdapter(new OrgTreeBean(), true);
        // The builder's item list is the adapter's data, so clearing or adding here changes what
        // the list shows.
        resultItems = adapterHelper.mItems;
        resultListView.setAdapter(resultAdapter);

        loadingView.listener = new WhistleLoadingView.ActionListener() {

            @Override
            public void onRetryClick() {
                String text = searchInput.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    ToastUtils.makeText(activity, R.string.search_string_cannot_be_empty, 0).show();
                } else {
                    // Retry searches the trimmed input from offset 0 but leaves currentKeyword
                    // unchanged.
                    resetSearch();
                    searchKeyword = text;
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
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 键盘回车键
            currentKeyword = searchInput.getText().toString().trim();
            if (TextUtils.isEmpty(currentKeyword)) {
                ToastUtils.makeText(activity, R.string.search_string_cannot_be_empty, 0).show();
            } else {
                InputMethodManager imm = (InputMethodManager) searchInput.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // 隐藏键盘
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(searchInput.getApplicationWindowToken(), 0);
                }
                resetSearch();
                searchKeyword = currentKeyword;
                search(currentKeyword);
            }
        }
        // Returns false so the input still receives its own Enter handling.
        return false;
    }

    public final void setResultVisible(boolean isVisible) {
        if (contentView != null) {
            // The list and container change only when contentView exists; the statistics event
            // below is counted either way.
            resultListView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            contentView.getLayoutParams().height = isVisible ? ViewGroup.LayoutParams.MATCH_PARENT
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            contentView.requestLayout();
        }

        if (isVisible) {
            StatisticsUtils.onCountEvent(application, "049", StatisticsUtils.buildDomainParams());
        }
    }

    /**
     * 重置搜索条件和内容
     */
    final void resetSearch() {
        // Only searchKeyword is cleared; currentKeyword keeps the last Enter text.
        searchKeyword = "";
        loadingView.hide();
        if (resultItems != null) {
            resultItems.clear();
            resultAdapter.notifyDataSetChanged();
        }
        resultListView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
    }

    /**
     * 查询
     * 
     * @param keyword 查询关键字
     */
    public final void search(final String keyword) {
        loadingView.setState(1);
        // The offset is the number of rows already shown. Example: 100 rows on screen request
        // offset 100. After resetSearch it is 0.
        int offset = resultItems.size();
        DefaultResponseListener listener = new DefaultResponseListener(loadingView, false) {

                    @Override
                    public void onSuccess(HttpResponse2 response) {
                        // The base handling runs before the data checks, so the null and stale
                        // cases below still go through it.
                        super.onSuccess(response);
                        DataObject dataObject = (DataObject) response.data;
                        searchResult = (OrgTreeBean) dataObject.getData();
                        if(searchResult == null){
                            ToastUtils.makeText(activity, R.string.network_data_get_failed, 0).show();
                            // A null result shows a toast and sets state 2, which this class uses
                            // for failed data.
                            loadingView.setState(2);
                            return;
                        }
                        // Responses for text the user has since changed are dropped without
                        // touching the rows.
                        if(!searchResult.getSearchStr().equals(searchInput.getText().toString().trim())){
                            return;
                        }
                        int resultSize = searchResult.getOrg().size() + searchResult.getUser().size();
                        // Offset 0 with no orgs and no users is the no-match case, so the empty
                        // icon and title are set before state 0.
                        if (searchResult.getOrg().size() == 0
                                && searchResult.getUser().size() == 0
                                && searchResult.getOffset() == 0) {
                            loadingView.setEmptyTitle(R.string.search_results_empty);
                            loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
                            loadingView.setState(0);
                            resultAdapter.notifyDataSetChanged();
                        } else {
                            // A first page replaces earlier rows, and later pages are appended.
                            if (searchResult.getOffset() == 0) {
                                resultItems.clear();
                            }
                            resultItems.addAll(adapterHelper.buildItems(searchResult, searchKeyword));
                            resultAdapter.notifyDataSetChanged();
                            // 判断是否还可加载更多数据
                            if (resultSize == 100) {
                                resultListView.setHasMore();
                            } else {
                                resultListView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpResponse2 response) {
                        super.onFailure(response);
                        // Clearing the keyword makes the hit button search for an empty keyword.
                        searchKeyword = "";
                    }
                };
        // 请求接口
        HashMap<String, String> params = new HashMap<>();
        params.put("search", keyword);
        // The range parameter is fixed to "user" for this search.
        params.put("range", "user");
        params.put("offset", String.valueOf(offset));
        params.put("limit", "100");
        OrgTreePagingCallback32 requestListener = new OrgTreePagingCallback32(keyword, offset, listener);
        // The endpoint comes from FeedbackConfig; the paging callback receives the keyword, offset
        // and listener above.
        String url = FeedbackConfig.getOrgSearchQuery();
        Type type = new OrgTreeTypeToken33().getType();
        HttpDispatcher.dispatch(new HttpResponse2(100003, url, params, requestListener, type,
                HttpRequest.HttpMethod.GET));
    }
}
