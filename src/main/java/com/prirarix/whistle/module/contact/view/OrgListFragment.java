/*
 * Lists one organization's sub-departments and members, opened from ContactGroupFragment with
 * orgId and authType set before its view is created. createContentView adds any header and footer,
 * then loads the list or shows loading state 2 when orgId is null. Retry and empty actions both
 * call loadOrgList again. A non-empty response is turned into the list adapter and its item maps
 * by OrgTreeAdapterBuilder.
 */
package com.prirarix.whistle.module.contact.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.entity.OrgTreeBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.OrgTreeAdapterBuilder;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public final class OrgListFragment extends BaseFragment {
  
  private Activity activity;
  private View rootView;
  private ListView listView;
  
  /**
   * Sent as a string with each request to select which authorization view of the org tree is
   * returned.
   */
  public int authType;
  
  private OrgTreeBean orgTree;
  private BaseAdapter adapter;
  private boolean searchMode;

  private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(); // 数据
  private View headerView = null;
  View footerView = null;
  /**
   * When set before the view is created, a header is inflated with this text and replaces any
   * headerView given directly.
   */
  String headerTitle = null;
  /**
   * Must be set before createContentView; with null no request is made and the fragment stays in
   * loading state 2.
   */
  public String orgId = null;

  @Override
  public final View createContentView(LayoutInflater inflater, ViewGroup container) {
    activity = getActivity();

    rootView = inflater.inflate(R.layout.fragment_list, container, false);
    loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);

    listView = (ListView) rootView.findViewById(R.id.lv_list);
    if (!TextUtils.isEmpty(headerTitle)) {
      String title = headerTitle;
      View view = View.inflate(activity, R.layout.list_header_org, null);
      ((TextView) view.findViewById(R.id.header_view_tv)).setText(title);
      headerView = view;
    }
    if (headerView != null) {
      listView.addHeaderView(headerView);
    }
    if (footerView != null) {
      listView.addFooterView(footerView);
    }
    // The footer space is added after any custom footer, so it always sits last in the list.
    WhistleUtils.addFooterSpace(listView, activity);
    if (orgId != null) {
      loadOrgList();
    } else {
      setLoadingProgress(2);
    }
    setLoadingListener(new WhistleLoadingView.ActionListener() {
      @Override
      public void onRetryClick() {
        loadOrgList();
      }

      @Override
      public void onEmptyClick(View v) {
        loadOrgList();
      }
    });
    return rootView;
  }
  
  public final void loadOrgList() {
    setLoadingProgress(1);
    // The listener gets loadingView, and onSuccess calls super.onSuccess first, before the loading
    // state is changed below.
    WhistleHttpApi.getInstance(activity).getOrgInfoByAuthType(orgId, "" + authType, new DefaultResponseListener(loadingView) {
      @Override
      public void onSuccess(HttpResponse2 response) {
        super.onSuccess(response);
        DataObject data = (DataObject) response.data;
        orgTree = (OrgTreeBean) data.getData();
        if (orgTree == null) {
          ToastUtils.makeText(activity, R.string.network_data_get_failed,
              Toast.LENGTH_SHORT).show();
          setLoadingProgress(2);
        } else {
          // With no sub-orgs and no users, the empty title is chosen in order: search mode first,
          // then the out-of-authority text, then the plain empty text, and loading state 0 is
          // shown.
          if (orgTree.getOrg().size() == 0 && orgTree.getUser().size() == 0) {
            if (searchMode) {
              loadingView.setEmptyTitle(R.string.search_results_empty);
            } else if (orgTree.isEmpty()) {
              loadingView.setEmptyTitle(R.string.number_list_is_empty_out_of_authority);
            }else{
              loadingView.setEmptyTitle(R.string.number_list_is_empty);
            }
            setLoadingProgress(0);
          } else {
            OrgTreeAdapterBuilder builder = new OrgTreeAdapterBuilder(
                (ContactsFragment) getParentFragment(), hostActivity);
            adapter = builder.buildAdapter(orgTree, false);
            listView.setAdapter(adapter);
            
             // items is replaced with the builder's list so it matches the adapter just attached.
             items = builder.mItems;
          }
        }
      }
    });
  }
}
