/*
 * Runs a search screen for school apps. Text from the search box is trimmed, may lose a leading
 * debug prefix, and is sent to WhistleHttpApi.searchSchoolApp. The results become one key-value
 * map per app in resultData, which a MultiLayoutAdapter renders through SearchResultViewBinder.
 * resultData is the shared state: broadcasts update popularity or drop disabled apps, and
 * collectionListener and SearchCollectionCallback flip the collection flag, each editing maps in
 * place and then calling notifyDataSetChanged. Views exist only after createContentView, which
 * wires the listeners and registers the receiver that onDestroy unregisters, and the host hears of
 * exits and changes through OnSearchExitListener.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.AnanEditText;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.GetAllSchoolAppResultBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.manager.NativeAppManager;
import com.prirarix.whistle.common.utils.Constants;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AppSearchFragment2 extends BaseFragment {
  private NativeAppManager appManager;
  /**
   * keyword is the last text accepted by the box's timeout callback; Enter and retry reuse it, and
   * clearResults resets it to an empty string.
   */
  protected String keyword; AnanEditText searchEdit;
  View clearButton; private View cancelButton;
  private WhistleLoadingView loadingView;
  private ListView resultList;

  private String query;
  /**
   * Package-private, like fromKeys, so SearchCollectionCallback can write the collection flag into
   * a row and refresh the list.
   */
  MultiLayoutAdapter adapter;
  private int[] itemLayoutIds = { R.layout.app_center_search_item };
  /**
   * Keys of each row map, paired by index with toViewIds, so both arrays must keep the same length
   * (11) and order. Indexes 4 and 5 both target app_add_icon: one holds the collected flag, the
   * other the click callback.
   */
  String[] fromKeys = { "app_icon", "app_name", "app_describe", "item_click", "isCollection", "collectionClick",
      "app_new_tip", "app_rating", "app_disc", "app_category", "app_top" };
  private int[] toViewIds = { R.id.app_icon, R.id.app_name, R.id.app_describe, R.id.container, R.id.app_add_icon,
      R.id.app_add_icon, R.id.app_new_tip_bg, R.id.service_rating, R.id.tv_service_disc, R.id.app_category, R.id.app_top };
  /**
   * One map per result row, holding the fromKeys values plus an extra "app_id" key used to find a
   * row; the adapter reads this same list, so it is only changed in place, never replaced.
   */
  private List<Map<String, Object>> resultData = new ArrayList<Map<String, Object>>();

  /**
   * Both prefixes are matched case-insensitively on the first characters of the query and cut off
   * before the text is used.
   */
  private final String testPrefix = "//TEST";
  private final String devPrefix = "//DEV";

  /**
   * Beans from the last non-empty search, kept in step with the collected flag by
   * collectionListener.
   */
  private List<AppBean> appBeans = new ArrayList<AppBean>();

  private View rootView; OnSearchExitListener listener;
  BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(Context context, Intent intent) {
      // Popularity change: find the row whose app_id matches and rewrite its app_top text; an app
      // not in the current results is ignored.
      if (intent.getAction().equals("com.prirarix.whistle.action_service_hot_changed")) {
        AppBean data = (AppBean) intent.getSerializableExtra("data");
        if (data != null) {
          // 更新热门程度
          Map<String, Object> map = null;
          for (Map<String, Object> item : resultData) {
            if (((String) item.get("app_id")).equals(data.getApp_id())) {
              map = item; break;
            }
          }
          if (map != null) {
            map.put(fromKeys[10], "人气 " + data.getAppPopularity());
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.prirarix.whistle.action_receive_app_disable".equals(intent.getAction())) {
        String disabledAppId = intent.getStringExtra("data"); // 移除下线应用
        if (!TextUtils.isEmpty(disabledAppId)) {
          Map<String, Object> map = null;
          for (Map<String, Object> item : resultData) {
            if (((String)item.get("app_id")).equals(disabledAppId)) {
              map = item; break;
            }
          }
          // Removing the last row leaves nothing to show, so the loading view gets the
          // empty-result title and icon and state 0, as an empty search does.
          if (map != null) {
            resultData.remove(map);
            adapter.notifyDataSetChanged();
            if (ListUtils.isEmpty(resultData)) {
              loadingView.setEmptyTitle(R.string.search_results_empty);
              loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
              loadingView.setState(0);
            }
          }
        }
      }
    }
  };
  /**
   * Keeps the shown flag and the matching AppBean in step when an app's collection changes
   * elsewhere; the other two events are ignored.
   */
  private NativeAppManager.AppStatusListener collectionListener = new NativeAppManager.AppStatusListener() {
    @Override
    public final void onCollectionChanged(String appId, boolean added) {
      Map<String, Object> map = null;
      for (Map<String, Object> item : resultData) { // 更新收藏状态
        if (((String) item.get("app_id")).equals(appId)) {
          map = item; break;
        }
      }
      if (map != null) {
        map.put(fromKeys[4], added);
        adapter.notifyDataSetChanged();
        // 更新应用列表
        for (AppBean appBean : appBeans) {
          if (appBean.getApp_id().equals(appId)) {
            appBean.setIscollection(added); break;
          }
        }
      }
    }

    @Override
    public final void onAppStatusChanged(String appId,
        boolean enable) {
    }

    @Override
    public final void onFollowChanged(AppBean appBean, boolean followed) {
    }
  };

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The listener can be added before any view exists because resultData is still empty, so no
    // row matches and the adapter is not touched.
    appManager = application.nativeAppManager;
    registerListener();
  }

  @Override
  public final View createContentView(LayoutInflater inflater, ViewGroup container) {
    rootView = inflater.inflate(R.layout.fragment_app_search, container,
        false);
    searchEdit = (AnanEditText) rootView
        .findViewById(R.id.item_search_et);
    clearButton = rootView.findViewById(R.id.item_search_clean_btn);
    cancelButton = rootView.findViewById(R.id.btn_search_cancel);
    loadingView = (WhistleLoadingView) rootView
        .findViewById(R.id.fm_search_loading);
    resultList = (ListView) rootView
        .findViewById(R.id.fm_search_lv_result);

    // The adapter takes key and view-id arrays per layout id; only the one search-item layout is
    // used here.
    Map<Integer, String[]> fromIds = new HashMap<Integer, String[]>();
    Map<Integer, int[]> toIds = new HashMap<Integer, int[]>();
    fromIds.put(itemLayoutIds[0], fromKeys);
    toIds.put(itemLayoutIds[0], toViewIds);
    adapter = new MultiLayoutAdapter(context, resultData,
        itemLayoutIds, fromIds, toIds, ImageLoaderUtils.defaultOptions);

    // The binder turns Boolean, Integer and Float row values into selection, visibility or rating;
    // other values are left to the adapter.
    adapter.viewBinder = new SearchResultViewBinder(this);
    resultList.setAdapter(adapter);

    // Registered together with the view and unregistered in onDestroy.
    BroadcastUtils.registerReceiver(receiver,
        "com.prirarix.whistle.action_service_hot_changed", "com.prirarix.whistle.action_receive_app_disable");

    // 清空
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        // Clearing the text also tells the host through onServiceChange, then empties the results
        // and the keyword.
        searchEdit.setText("");
        if (listener != null) {
          listener.onServiceChange();
        }
        clearResults();
      }
    });
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        if (listener != null) {
          listener.onSearchExit();
        }
      }
    });
    searchEdit.addTextChangedListener(new SearchTextWatcher(this));
    // Called with the box's text; blank text does not search. Example: "//test foo" has 10 chars
    // and its first 6 uppercased are "//TEST", so keyword becomes " foo", with the space kept
    // since trimming came first.
    searchEdit.setTimeoutListener(new AnanEditText.OnTimeoutListener() {
      @Override
      public final void onSuccess(String query) {
        String trimmedQuery = query.trim();
        if (!TextUtils.isEmpty(trimmedQuery)) {
          if (trimmedQuery.length() > testPrefix.length()) {
            String newQuery = trimmedQuery.substring(0, testPrefix.length()).toUpperCase(Locale.getDefault());
            keyword = (newQuery.startsWith(testPrefix) ? trimmedQuery.substring(testPrefix.length()) : trimmedQuery);
          } else {
            keyword = trimmedQuery;
          }
          search(keyword);
        }
      }
    });
    searchEdit.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Reacts on key down only, so one press searches once; blockStop is called on the box,
        // then the stored keyword is searched at once, and returning true consumes the key.
        if ((keyCode == KeyEvent.KEYCODE_ENTER)
            && (event.getAction() == KeyEvent.ACTION_DOWN)) {
          // 执行搜索操作
          searchEdit.blockStop();
          search(keyword);
          return true;
        }
        return false;
      }
    });
    // Retry repeats the search for the last keyword.
    loadingView.listener = new WhistleLoadingView.ActionListener() {
      @Override
      public final void onRetryClick() {
        search(keyword);
      }

      @Override
      public final void onEmptyClick(View v) {
      }
    };
    return rootView;
  }

  protected final void search(final String query) {
    loadingView.setState(1);
    // this.query is the text used to highlight app names: the argument with a leading //TEST or
    // //DEV removed, e.g. "//DEVmail" (9 chars, first 5 match) becomes "mail". The request below
    // is sent with the argument as given.
    this.query = query;
    String originKeyword = query;
    if (originKeyword.length() > testPrefix.length()
        && originKeyword.substring(0, testPrefix.length())
        .toUpperCase(Locale.getDefault()).startsWith(testPrefix)) {
      this.query = originKeyword.substring(testPrefix.length());
    } else if (originKeyword.length() > devPrefix.length()
        && originKeyword.substring(0, devPrefix.length())
        .toUpperCase(Locale.getDefault()).startsWith(devPrefix)) {
      this.query = originKeyword.substring(devPrefix.length());
    }
    // DefaultResponseListener is given the loading view; only the success path is overridden here.
    WhistleHttpApi.getInstance().searchSchoolApp(query, "opening", new DefaultResponseListener(loadingView){
      @Override
      public final void onSuccess(HttpResponse2 response) {
        GetAllSchoolAppResultBean restData = (GetAllSchoolAppResultBean) ((DataObject) response.data).getData();
        // A null body, or a null or empty list, counts as no results.
        if (restData != null && restData.getList_data() != null && restData.getList_data().size() != 0) {
          loadingView.hide();
          // Rows are rebuilt from scratch, so earlier maps and their callbacks are dropped.
          resultData.clear();
          List<AppBean> serverData = restData.getList_data();
          for (AppBean data : serverData) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(fromKeys[0], data.getIcon());
            map.put(fromKeys[1],
                DisplayUtils.highlightText(context,
                    data.getApp_name(), AppSearchFragment2.this.query));

                map.put(fromKeys[2], data.getDescribe());
                map.put(fromKeys[3], WhistleUtils.createAppDetailClickListener(context, data));
                map.put(fromKeys[4], data.isCollection());
                // The callback keeps this row's map so a collection toggle can flip the flag in
                // place.
                map.put(fromKeys[5], new SearchCollectionCallback(AppSearchFragment2.this, data, context, appManager, map, data));
                // Average score rounded up to the nearest half star: 3.2 gives ceil(6.4)=7, then
                // 3.5; 4.0 stays 4.0.
                map.put(fromKeys[7], (float) (Math.ceil(data.getScore().getAverage() * 2)/2));
                map.put(fromKeys[8], "简介: "+data.getDescribe());
                // A category key missing from Constants.categoryNames shows 其它.
                String category = Constants.categoryNames.containsKey(data.getCategory())
                    ? Constants.categoryNames.get(data.getCategory()) : "其它";
                    map.put(fromKeys[9], category);
                    map.put(fromKeys[10], "人气 " + data.getAppPopularity());
                    // Bound to no view; it is the key the receiver and collectionListener use to
                    // find the row.
                    map.put("app_id", data.getApp_id());
                    resultData.add(map);
          }
          // appBeans is replaced only on a non-empty result; the empty branch keeps the previous
          // beans.
          appBeans.clear();
          appBeans.addAll(serverData);
          adapter.notifyDataSetChanged();
        } else {
          resultData.clear();
          adapter.notifyDataSetChanged();
          loadingView.setEmptyTitle(R.string.search_results_empty);
          loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
          loadingView.setState(0);
        }
      }
    });
  }

  /**
   * Hides the loading view, forgets the keyword and empties the list; the search box text is left
   * to the caller.
   */
  protected final void clearResults() {
    loadingView.hide();
    keyword = ""; resultData.clear(); adapter.notifyDataSetChanged();
  }

  /**
   * Told when the search is closed, and when it has changed apps the list behind it shows.
   */
  public interface OnSearchExitListener {
    void onSearchExit();

    void onServiceChange();
  }

  /**
   * Searches the current keyword again; SearchCollectionCallback calls it from the disabled-app
   * prompt.
   */
  public final void research() {
    search(keyword);
  }

  private void registerListener() {
    appManager.addListener(collectionListener);
  }

  private void unregisterListener() {
    appManager.removeListener(collectionListener);
  }

  @Override
  public final void onPause() {
    super.onPause();
    registerListener();
  }

  @Override
  public final void onResume() {
    super.onResume();
    unregisterListener();
    if (!isHidden() && rootView.isLayoutRequested()) { // 保证加载出布局完毕再弹出键盘
      rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public final void onGlobalLayout() {
          searchEdit.setFocusable(true);
          searchEdit.setFocusableInTouchMode(true);
          searchEdit.requestFocus();
          WhistleUtils.showSoftInput(context, searchEdit);
          // Removed on its first call, so focus and keyboard are requested once per resume, not on
          // every later layout.
          rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
      });
    }
  }

  @Override
  public final void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // onHiddenChanged can arrive before createContentView has set the views.
    if (searchEdit == null) return;
    // Hiding wipes the text, results and keyword and drops the keyboard, so the next show starts
    // from an empty search.
    if (hidden) {
      searchEdit.setText("");
      clearResults();
      searchEdit.clearFocus();
      WhistleUtils.hideSoftInput(context);
    } else {
      searchEdit.setFocusable(true);
      searchEdit.setFocusableInTouchMode(true);
      searchEdit.requestFocus();
      WhistleUtils.showSoftInput(context, searchEdit);
    }
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    unregisterListener();
    BroadcastUtils.unregisterReceiver(receiver);
  }
}
