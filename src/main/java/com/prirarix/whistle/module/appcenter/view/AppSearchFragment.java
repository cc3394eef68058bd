/*
 * Searches apps on the server and lists the results as either open apps or subscription accounts,
 * depending on listType. createContentView picks one row layout and its key-to-view mapping, binds
 * displayItems to a MultiLayoutAdapter with SearchItemBinder, and wires up the search input
 * listeners. search sends the query and rebuilds displayItems and appBeans from the response. Each
 * row is a map keyed by openingKeys or subscriptionKeys, plus an "app_id" entry that the broadcast
 * receiver and the NativeAppManager listener use to find and update rows. Every change to
 * displayItems is followed by notifyDataSetChanged.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.prirarix.whistle.common.listener.AppEditClickListener;
import com.prirarix.whistle.common.listener.AppSubscribeListener;
import com.prirarix.whistle.common.manager.NativeAppManager;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.whistle.common.widget.SearchEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public final class AppSearchFragment extends BaseFragment {
	/**
	 * Set in onCreate from the application; collectionListener is added to it and removed from it.
	 */
	private NativeAppManager appManager;
	/**
	 * Row data for the adapter. The adapter holds this same list, so it is cleared and refilled in
	 * place and never replaced.
	 */
	private List<Map<String, Object>> displayItems = new ArrayList<Map<String, Object>>();
	/**
	 * 列表数据来源(0-开放应用；1-订阅号)
	 */
	int listType;
	View hintView;
	/**
	 * Read by refresh to rerun a search; clearSearch resets it.
	 */
	protected String lastQuery;
	private WhistleLoadingView loadingView;
	SearchEditText searchEdit;
	ListView resultList;
	/**
	 * Text used to highlight matches in app names: the query with any test or dev prefix stripped.
	 */
	private String keyword;
	/**
	 * 搜索关键字
	 */
	AnanEditText searchInput;
	private MultiLayoutAdapter adapter;
	/**
	 * When a query starts with either prefix (in any letter case), the prefix is removed from the
	 * highlight keyword in search.
	 */
	private final String testPrefix = "//TEST";
	private final String devPrefix = "//DEV";
	
	private int[] layoutIds = new int[] { R.layout.app_center_school_item };
	/**
	 * Each key array pairs by index with its view id array, so openingKeys[i] binds into
	 * openingViewIds[i]. Indices 4 and 5 both target the add icon: index 4 holds the Boolean
	 * selected state and index 5 the click listener.
	 */
	private String[] openingKeys = new String[] {"app_icon", "app_name", "app_describe", "item_click", "isCollection", 
			"collectionClick", "app_new_tip"};
	private int[] openingViewIds = new int[] { R.id.app_icon, R.id.app_name, R.id.app_describe, R.id.container, R.id.app_add_icon,
	        R.id.app_add_icon, R.id.app_new_tip_bg };
	private int[] subscriptionLayoutIds = new int[] { R.layout.subscription_manage_list_item };
	/**
	 * Pairs by index with subscriptionViewIds. Indices 4, 5 and 7 all target the subscribe button,
	 * carrying its Boolean selected state, its click listener and the raw subscription type that
	 * SearchItemBinder turns into visibility.
	 */
	private String[] subscriptionKeys = new String[] {"app_icon", "app_name", "app_describe", "item_click", "isSubscription", 
			"subscriptionClick", "app_sub_new_tip", "hide_btn"};
	private int[] subscriptionViewIds = new int[] {R.id.app_icon, R.id.app_name, R.id.app_describe, R.id.container, R.id.add_subscription,
	        R.id.add_subscription, R.id.sub_app_new_tip_bg, R.id.add_subscription };
	private View rootView;
	/**
	 * The beans behind the current rows, in the same order; collectionListener updates the
	 * matching bean along with its row map.
	 */
	private List<AppBean> appBeans = new ArrayList<AppBean>();
	/**
	 * Removes the row of an app reported as disabled and shows the empty-results state once no
	 * rows remain. Registered in createContentView and unregistered in onDestroy.
	 */
	BroadcastReceiver disableReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.prirarix.whistle.action_receive_app_disable")){
                String appId = intent.getStringExtra("data");
                // A null or empty app id is ignored.
                if(!TextUtils.isEmpty(appId)){
                    Map<String,Object> disableData = null;
                    // Only the first row with the same app_id is removed.
                    for(Map<String,Object> map : displayItems){
                        if(((String)map.get("app_id")).equals(appId)){
                            disableData = map;
                            break;
                        }
                    }
                    if(disableData != null){
                        displayItems.remove(disableData);
                        adapter.notifyDataSetChanged();
                        if(ListUtils.isEmpty(displayItems)){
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
	 * Keeps rows and beans in step with changes made elsewhere through NativeAppManager, matching
	 * by app id. An app that is not in the current results is ignored.
	 */
	private NativeAppManager.AppStatusListener collectionListener = new NativeAppManager.AppStatusListener() {
        @Override
        public void onCollectionChanged(String appId, boolean isCollection) {
            Map<String, Object> data = null;
            for (Map<String, Object> map : displayItems) {
                if (((String) map.get("app_id")).equals(appId)) {
                    data = map;
                    break;
                }
            }
            if (data != null) {
                // openingKeys[4] is the collection flag that SearchItemBinder shows as the add
                // icon's selected state.
                data.put(openingKeys[4], isCollection);
                adapter.notifyDataSetChanged();
                for (AppBean bean : appBeans) {
                    if (bean.getApp_id().equals(appId)) {
                        bean.setIscollection(isCollection);
                        break;
                    }
                }
            }
        }

        @Override
        public void onAppStatusChanged(String appId, boolean notCanUse) {
            Map<String, Object> data = null;
            for (Map<String, Object> map : displayItems) {
                if (((String) map.get("app_id")).equals(appId)) {
                    data = map;
                    break;
                }
            }
            if (data != null) {
                data.put(openingKeys[4], notCanUse);
                adapter.notifyDataSetChanged();
                for (AppBean bean : appBeans) {
                    if (bean.getApp_id().equals(appId)) {
                        bean.setIsRecommend(notCanUse);
                        break;
                    }
                }
            }
        }

        @Override
        public void onFollowChanged(AppBean appBean, boolean isFollowed) {
            Map<String, Object> data = null;
            for (Map<String, Object> map : displayItems) {
                if (((String) map.get("app_id")).equals(appBean.getApp_id())) {
                    data = map;
                    break;
                }
            }
            if (data != null) {
                // subscriptionKeys[4] drives the subscribe button's selected state.
                data.put(subscriptionKeys[4], isFollowed);
                adapter.notifyDataSetChanged();
                for (AppBean bean : appBeans) {
                    if (bean.getApp_id().equals(appBean.getApp_id())) {
                        bean.setIssubscription(isFollowed);
                        break;
                    }
                }
            }
        }
    };

	SearchSubmitListener searchSubmitListener;
	
	SearchTextListener searchTextListener;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appManager = application.nativeAppManager;
		// collectionListener is registered from creation, before any rows exist; until a search
		// fills the list, its lookups find nothing.
		this.registerListener();
	}

	@Override
	public final View createContentView(LayoutInflater inflater, ViewGroup container) {
		// Inflated with container for layout parameters but not attached to it.
		rootView = inflater.inflate(R.layout.fragment_search_common, container, false);
		searchEdit = (SearchEditText) rootView.findViewById(R.id.fm_search_et);
		searchInput = searchEdit.editText;
		loadingView = (WhistleLoadingView) rootView.findViewById(R.id.fm_search_loading);
		resultList = (ListView) rootView.findViewById(R.id.fm_search_lv_result);
		Map<Integer, String[]> mapBinds = new HashMap<Integer, String[]>();
		Map<Integer, int[]> mapTo = new HashMap<Integer, int[]>();
		int[] layoutId;
		// listType must be set before the view is created. The layout and key mapping are chosen
		// once here, and search reads listType again when it builds rows.
		if (listType == 0) {
		    mapBinds.put(layoutIds[0], openingKeys);
		    mapTo.put(layoutIds[0], openingViewIds);
			layoutId = layoutIds;
		} else {
		    mapBinds.put(subscriptionLayoutIds[0], subscriptionKeys);
		    mapTo.put(subscriptionLayoutIds[0], subscriptionViewIds);
			layoutId = subscriptionLayoutIds;
		}
		adapter = new MultiLayoutAdapter(hostActivity, displayItems, layoutId, mapBinds, mapTo, ImageLoaderUtils.defaultOptions);
		// SearchItemBinder handles the Boolean and Integer values that need setSelected or a
		// visibility change.
		adapter.viewBinder = new SearchItemBinder(this);
		resultList.setAdapter(adapter);
        BroadcastUtils.registerReceiver(disableReceiver, "com.prirarix.whistle.action_receive_app_disable");
		// Input events go to SearchTimeoutListener and SearchKeyListener, and loading-view retries
		// go to SearchLoadingRetryListener; each of them receives this fragment.
		searchInput.setTimeoutListener(new SearchTimeoutListener(this));
		searchInput.setOnKeyListener(new SearchKeyListener(this));
		loadingView.listener = new SearchLoadingRetryListener(this);
		return rootView;
	}

	/**
	 * Shows loading state 1, sends the query with the list type ("opening" when listType is 0,
	 * otherwise "subscription"), and rebuilds the rows from the response.
	 */
	protected final void search(String query) {
		loadingView.setState(1);
		keyword = query;

		// 开发者模式处理
		Locale locale = Locale.getDefault();
		String str;
		// Example: "//testmail" is longer than "//TEST" and its upper-case form starts with it, so
		// keyword becomes "mail"; the request still sends the full query. A bare "//TEST" is not
		// longer than the prefix, so it is kept as it is.
		if (query.length() > testPrefix.length() && query.toUpperCase(locale).startsWith(testPrefix)) {
			str = query.substring(testPrefix.length());
			keyword = str;
		} else if (query.length() > devPrefix.length() && query.toUpperCase(locale).startsWith(devPrefix)) {
			str = query.substring(devPrefix.length());
			keyword = str;
		}
		String listType = (this.listType == 0) ? "opening" : "subscription";
		DefaultResponseListener responseListener = new DefaultResponseListener(loadingView) {
			@Override
			public final void onSuccess(HttpResponse2 response) {
				DataObject<GetAllSchoolAppResultBean> data = (DataObject<GetAllSchoolAppResultBean>) response.data;
				GetAllSchoolAppResultBean resultBean = data.getData();
				// A null result, a null list or an empty list all clear the rows and show the
				// empty-results state.
				if (resultBean == null || resultBean.getList_data() == null || resultBean.getList_data().size() == 0) {
					displayItems.clear();
					adapter.notifyDataSetChanged();
					loadingView.setEmptyTitle(R.string.search_results_empty);
					loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
					loadingView.setState(0);
				} else {
					loadingView.hide();
					displayItems.clear();
					List<AppBean> serviceList = resultBean.getList_data();
					for (AppBean service : serviceList) {
						Map<String, Object> map = new HashMap<String, Object>();
						if (AppSearchFragment.this.listType == 0) {
							map.put(openingKeys[0], service.getIcon());
							map.put(openingKeys[1],
							        DisplayUtils.highlightText(hostActivity, service.getApp_name(), keyword));
							map.put(openingKeys[2], service.getDescribe());
							map.put(openingKeys[3], WhistleUtils.createAppDetailClickListener(hostActivity, service));
							// A recommended app counts as collected unless its recommendation was
							// cancelled; any other app uses its own collection flag.
							boolean isCollection = service.isRecommend() ? !service.getIsCanelRecomend()
									: service.isCollection();
							map.put(openingKeys[4], isCollection);
							// The click listener receives this row map and the key array so it can
							// update this row itself.
							map.put(openingKeys[5],
							        new AppEditClickListener(hostActivity, service, application.nativeAppManager, AppSearchFragment.this, map, openingKeys));
							map.put(openingKeys[6], service.isNewApp());
							// app_id is the lookup key used by disableReceiver and
							// collectionListener.
							map.put("app_id", service.getApp_id());
						} else {
							map.put(subscriptionKeys[0], service.getIcon());
							map.put(subscriptionKeys[1],
							        DisplayUtils.highlightText(hostActivity, service.getApp_name(), keyword));
							map.put(subscriptionKeys[2], service.getDescribe());
							map.put(subscriptionKeys[3], WhistleUtils.createAppDetailClickListener(hostActivity, service));
							map.put(subscriptionKeys[4], service.isSubscribe());
							map.put(subscriptionKeys[5],
							        new AppSubscribeListener(hostActivity, service, application.nativeAppManager, AppSearchFragment.this, map, subscriptionKeys));
							// The raw subscription type; SearchItemBinder hides the button when it
							// equals 2.
							map.put(subscriptionKeys[7], service.getIssubscription());
							map.put("app_id", service.getApp_id());
						}
						displayItems.add(map);
					}
					appBeans.clear();
					// Copied after the rows are built, so both lists hold the apps in the same
					// order.
					appBeans.addAll(serviceList);
					adapter.notifyDataSetChanged();
				}
			}
		};
		WhistleHttpApi.getInstance().searchSchoolApp(query, listType, responseListener);
	}

	/**
	 * Hides the loading view, resets lastQuery and empties the list.
	 */
	protected final void clearSearch() {
		loadingView.hide();
		lastQuery = "";
		displayItems.clear();
		adapter.notifyDataSetChanged();
	}

	public final void hideKeyboard() {
		searchEdit.setSearching(false);
	}

	public final void refresh() {
		search(lastQuery);
	}

    private void registerListener() {
        appManager.addListener(collectionListener);
    }

    private void unregisterListener() {
        appManager.removeListener(collectionListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.registerListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.unregisterListener();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.unregisterListener();
        BroadcastUtils.unregisterReceiver(disableReceiver);
    }
	
}
