/*
 * Lets the user pick notice receivers (organisations, ad hoc groups, labels, custom groups and
 * users) and keeps every choice in a shared ReceiverSelectionManager, whose maps this activity
 * aliases and changes directly. A mode read from the launching intent sets the title, whether the
 * filter entry appears, and what the OK button does: return RESULT_OK, confirm a relay, or create
 * or extend a custom group over HTTP. Each addCrumb call pushes a fragment onto a stack that the
 * breadcrumb bar mirrors, and back, crumb and exit clicks pop that stack. In mode 4 a copy of the
 * selection is taken at start and written back when the user discards changes.
 */
package com.prirarix.whistle.module.contact.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.IphoneTitleBar;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.AuthAdhocBean;
import com.prirarix.whistle.common.entity.AuthLabelBean;
import com.prirarix.whistle.common.entity.CustomOrgListBean;
import com.prirarix.whistle.common.entity.CustomOrgListBean.GroupInfo;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.OrgTreeBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.notice.view.SelectedUserActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Registers itself as click listener only for the bottom "selected" row; every other view gets its
 * own listener.
 */
public class SelectUserActivity extends IphoneTitleBarActivity implements
		OnClickListener {

	/**
	 * Values of the JUMP_TO_SELECT_USER extra; selectType holds one of them, and any other value,
	 * 0 included, falls to the default paths in onCreate, the OK button and the close listener.
	 */
	private static final int SELECT_MOVE_TO_USER = 1;
	private static final int ADD_CUSTOM_ORG = 2;
	private static final int ADD_USER_CUSTOM_ORG = 3;
	private static final int SELECT_ORG_FROM_CUSTOMAUTHORITYGROUP = 4;

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the selected-list and
	 * filter screens apart by them.
	 */
	private static final int RESQUEST_CODE_SELECTUSER = 1;
	private static final int RESQUEST_CODE_ADDMEMBER = 1;
	private static final int RESQUEST_CODE_SELECT_FILTER = 110;

	/**
	 * Broadcast actions handled by updateReceiver: the first two refresh the summary line, the
	 * third closes the screen when its msg_id matches.
	 */
	private static final String ACTION_UPDATE_SELECTED_USER = "com.prirarix.whistle.update_selected_user";
	private static final String ACTION_UPDATE_SELECTED_USER_FROM_SEARCH = "com.prirarix.whistle.update_selected_user_from_search";
	private static final String ACTION_NOTICE_IS_CANCELED = "com.prirarix.whistle.action_notice_is_canceled";

	private int selectType;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			selectType = extras.getInt("JUMP_TO_SELECT_USER");
		}
		// Every branch below depends on selectType; a missing extra leaves it at 0, which matches
		// no case, so the activity behaves as the plain receiver picker.
		// The fragments are made again below, so restored ones are not kept.
		super.onCreate(null);
		setContentView(R.layout.activity_select_user);

		setIphoneTitle("添加接收范围");
		hideTitleDivider();
		setHideIMEWithoutEt(true);

		BroadcastUtils.registerReceiver(updateReceiver, ACTION_UPDATE_SELECTED_USER,
				ACTION_UPDATE_SELECTED_USER_FROM_SEARCH,
				ACTION_NOTICE_IS_CANCELED);
		// The mode switch only runs when extras exist, so selectType is still 0 here whenever
		// extras were missing.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			switch (selectType) {
			case SELECT_MOVE_TO_USER:
				setIphoneTitle(R.string.relay);
				msgId = bundle.getString("msg_id");
				break;
			case ADD_CUSTOM_ORG:
				defaultOrgName = bundle.getString("defaultOrgName");
				setIphoneTitle("添加分组");
				animEnabled = false;
				break;
			case ADD_USER_CUSTOM_ORG:
				groupId = bundle.getString("groupId");
				setIphoneTitle("添加分组");
				animEnabled = false;
				break;
			}
		}

		// From here on selectionManager must be set, since the async restore, bindSelectionMaps,
		// the snapshot code and updateSelectionSummary all read it.
		selectionManager = application.getPersonalManager();
		// With a saved bundle, any stored JSON strings are parsed into the manager off the main
		// thread, and views are built only in onPostExecute, so nothing touches the layout fields
		// until loading ends. This branch takes no snapshot, so savedOrgIds stays null and the
		// close button in mode 4 then finishes without asking.
		if (savedInstanceState != null) {
			final String orgTreeJson = savedInstanceState.getString(ORG_TREE);
			final String selectOrgJson = savedInstanceState
					.getString(SELECT_ORG_JSON);
			final String selectCustomOrgJson = savedInstanceState
					.getString(SELECT_CUSTOM_ORG_JSON);
			final String selectUserJson = savedInstanceState
					.getString(SELECT_USER_JSON);

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					setLoadingViewState(1);
				}

				@Override
				protected Void doInBackground(Void... params) {
					if (!TextUtils.isEmpty(orgTreeJson))
						selectionManager.loadOrgTree(orgTreeJson);
					if (!TextUtils.isEmpty(selectOrgJson))
						selectionManager.loadOrgInfoList(selectOrgJson);
					if (!TextUtils.isEmpty(selectCustomOrgJson))
						selectionManager.loadGroupInfoList(selectCustomOrgJson);
					if (!TextUtils.isEmpty(selectUserJson))
						selectionManager.loadOrgUserList(selectUserJson);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					dismissLoadingView();
					bindSelectionMaps();
					initViews();
				}
			}.execute();

		} else {
			// bindSelectionMaps must run before the snapshot below, because the copy loops read
			// the selected* fields it sets.
			bindSelectionMaps();
			initViews();
			// Takes a copy of the current selection so the close path can tell whether anything
			// changed and put it back.
			if (selectType == SELECT_ORG_FROM_CUSTOMAUTHORITYGROUP) {
				orgTree = selectionManager.getOrgTreeMap();
				// Each copy is a new map with a new list per key, so later adds and removes on the
				// live lists do not reach it; keys whose list is null are left out. The list items
				// are the same objects as in the live maps.
				savedOrgIds = new HashMap<String, List<String>>();
				for (Map.Entry<String, List<String>> entry : selectedOrgIds
						.entrySet()) {
					List<String> items = entry.getValue();
					if (items != null) {
						List<String> list = new ArrayList<String>();
						list.addAll(items);
						savedOrgIds.put(entry.getKey(), list);
					}
				}

				savedCustomGroups = new HashMap<String, List<GroupInfo>>();
				for (Map.Entry<String, List<GroupInfo>> entry : selectedCustomGroups
						.entrySet()) {
					List<GroupInfo> items = entry.getValue();
					if (items != null) {
						List<GroupInfo> list = new ArrayList<CustomOrgListBean.GroupInfo>();
						list.addAll(items);
						savedCustomGroups.put(entry.getKey(), list);
					}
				}

				savedOrgInfos = new HashMap<String, List<OrgInfoBean>>();
				for (Map.Entry<String, List<OrgInfoBean>> entry : selectedOrgInfos
						.entrySet()) {
					List<OrgInfoBean> items = entry.getValue();
					if (items != null) {
						List<OrgInfoBean> list = new ArrayList<OrgInfoBean>();
						list.addAll(items);
						savedOrgInfos.put(entry.getKey(), list);
					}
				}

				savedAuthAdhocs = new HashMap<String, List<AuthAdhocBean>>();
				for (Map.Entry<String, List<AuthAdhocBean>> entry : selectedAuthAdhocs
						.entrySet()) {
					List<AuthAdhocBean> items = entry.getValue();
					if (items != null) {
						List<AuthAdhocBean> list = new ArrayList<AuthAdhocBean>();
						list.addAll(items);
						savedAuthAdhocs.put(entry.getKey(), list);
					}
				}

				savedAuthLabels = new HashMap<String, List<AuthLabelBean>>();
				for (Map.Entry<String, List<AuthLabelBean>> entry : selectedAuthLabels
						.entrySet()) {
					List<AuthLabelBean> items = entry.getValue();
					if (items != null) {
						List<AuthLabelBean> list = new ArrayList<AuthLabelBean>();
						list.addAll(items);
						savedAuthLabels.put(entry.getKey(), list);
					}
				}

				savedUsers = new HashMap<String, List<OrgUserBean>>();
				for (Map.Entry<String, List<OrgUserBean>> entry : selectedUsers
						.entrySet()) {
					List<OrgUserBean> items = entry.getValue();
					if (items != null) {
						List<OrgUserBean> list = new ArrayList<OrgUserBean>();
						list.addAll(items);
						savedUsers.put(entry.getKey(), list);
					}
				}

				// The item objects are shared with the live maps, so each item's selected-child
				// count is stored inside the item itself; finishTask later calls
				// recoverySelectChildCount to bring it back. Users and plain ids get no such step.
				if (savedCustomGroups.size() > 0) {
					Set<Entry<String, List<GroupInfo>>> set = savedCustomGroups
							.entrySet();
					for (Map.Entry<String, List<GroupInfo>> entry : set) {
						for (GroupInfo item : entry.getValue()) {
							item.backupSelectChildCount();
						}
					}
				}

				if (savedOrgInfos.size() > 0) {
					Set<Entry<String, List<OrgInfoBean>>> set = savedOrgInfos
							.entrySet();
					for (Map.Entry<String, List<OrgInfoBean>> entry : set) {
						for (OrgInfoBean item : entry.getValue()) {
							item.backupSelectChildCount();
						}
					}
				}

				if (savedAuthAdhocs.size() > 0) {
					Set<Entry<String, List<AuthAdhocBean>>> set = savedAuthAdhocs
							.entrySet();
					for (Map.Entry<String, List<AuthAdhocBean>> entry : set) {
						for (AuthAdhocBean item : entry.getValue()) {
							item.backupSelectChildCount();
						}
					}
				}

				if (savedAuthLabels.size() > 0) {
					Set<Entry<String, List<AuthLabelBean>>> set = savedAuthLabels
							.entrySet();
					for (Map.Entry<String, List<AuthLabelBean>> entry : set) {
						for (AuthLabelBean item : entry.getValue()) {
							item.backupSelectChildCount();
						}
					}
				}
			}
		}
	}

	@Override
	protected int getAnimType() {
		return 1;
	}

	private TextView closeButton;
	private TextView backButton;

	/**
	 * Builds the title bar's left side: a back button, hidden until a crumb exists and routed
	 * through onBackPressed, and a close button that always runs closeClickListener.
	 */
	@Override
	protected View createLeftView() {
		LinearLayout layout = IphoneTitleBar.createHorizontalLayout((Context) this);
		backButton = (TextView) IphoneTitleBar.createBackButton(this);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		backButton.setPadding(UiUtils.dpToPx(this, 16.0F), 0, 0, 0);
		backButton.setVisibility(View.GONE);
		closeButton = (TextView) IphoneTitleBar.createTextButton(this,
				R.string.close, closeClickListener);
		closeButton.setTextColor(getResources().getColorStateList(
				R.color.title_bar_left_text_color_sel));
		closeButton.setPadding(UiUtils.dpToPx(this, 16.0F), 0, 0, 0);
		layout.addView(backButton);
		layout.addView(closeButton);
		return layout;
	}

	/**
	 * Back is shown only while crumbViews is non-empty, i.e. while some fragment sits above the
	 * root one.
	 */
	private void updateBackButton() {
		backButton.setVisibility(crumbViews.size() > 0 ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * Only modes 4 and 1 get a filter entry; for other modes this returns null and the bar has no
	 * right view. The filter screen's result just refreshes the summary.
	 */
	@Override
	protected View createRightView() {
		View textRightView = null;
		if (selectType == SELECT_ORG_FROM_CUSTOMAUTHORITYGROUP
				|| selectType == SELECT_MOVE_TO_USER) {
			textRightView = generateTextRightView(R.string.select_user_filter);
			textRightView.setOnClickListener(new ContinuousClickListener() {
				@Override
				public void onContinuousClick(View view) {
					Intent intent = new Intent(SelectUserActivity.this,
							SelectFilterActivity.class);
					startActivityForResult(intent, RESQUEST_CODE_SELECT_FILTER);
					StatisticsUtils.onCountEvent(SelectUserActivity.this,
							"036",
							StatisticsUtils.buildDomainParams());
				}
			});
		}
		return textRightView;
	}

	/**
	 * Returns true if any key of newMap is missing in oldMap, if exactly one side's list is null,
	 * if sizes differ, or if an item of the new list is not found in the old one by equals. Keys
	 * only in oldMap are not checked here, which is why the caller also compares map sizes. Order
	 * is ignored: {"a":[x,y]} against {"a":[y,x]} returns false, and so does [x,x] against [x,y],
	 * since both have size 2 and x is found.
	 */
	private static <K, V> boolean isSelectionChanged(Map<K, List<V>> newMap,
			Map<K, List<V>> oldMap) {
		for (Map.Entry<K, List<V>> entry : newMap.entrySet()) {
			if (!oldMap.containsKey(entry.getKey())) {
				return true;
			}
			List<V> newList = entry.getValue();
			List<V> oldList = oldMap.get(entry.getKey());
			if (newList == oldList && newList == null) {
				continue;
			}
			if ((newList == null && oldList != null)
					|| (newList != null && oldList == null)) {
				return true;
			}

			if (newList.size() != oldList.size()) {
				return true;
			}

			for (V item : newList) {
				if (oldList.indexOf(item) == -1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Order matters: an open search result list is closed first. Otherwise, with the root plus one
	 * pushed fragment the exit button returns to the root. With deeper stacks the next-to-last
	 * crumb is clicked, which pops exactly the top fragment. At the root the close logic runs.
	 */
	@Override
	public void onBackPressed() {
		if (searchFragment != null && searchFragment.resultsVisible) {
			searchFragment.setResultVisible(false);
			searchFragment.searchEditText.setSearching(false);
		} else {
			if (fragmentStack.size() == 2) {
				exitButton.performClick();
			} else if (fragmentStack.size() > 1) {
				// crumbViews[i] belongs to fragmentStack[i+1]. With stack [root, A, B] and crumbs
				// [cA, cB], clicking cA keeps crumbs [cA] and fragments [root, A].
				crumbViews.get(crumbViews.size() - 2).performClick();
			} else {
				closeClickListener.onClick(leftView);
			}
		}
	}

	/**
	 * Decides whether leaving needs a confirmation. In mode 4 it finishes at once when there is no
	 * manager or no copy, when nothing is selected and nothing was copied, or when all six map
	 * sizes match and isSelectionChanged finds no change in five of them; selectedOrgIds is
	 * compared by size only. In other modes an empty selection is cleared and cancelled without a
	 * dialog. Otherwise a dialog asks first.
	 */
	private OnClickListener closeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			WhistleUtils.hideSoftInput(SelectUserActivity.this);
			if (selectType == SELECT_ORG_FROM_CUSTOMAUTHORITYGROUP) {
				if (selectionManager == null
						|| savedOrgIds == null
						|| ((!selectionManager.hasSelectedKeys() && savedOrgIds
								.size() == 0) || (selectedOrgIds.size() == savedOrgIds
								.size()
								&& selectedOrgInfos.size() == savedOrgInfos
										.size()
								&& selectedAuthAdhocs.size() == savedAuthAdhocs
										.size()
								&& selectedAuthLabels.size() == savedAuthLabels
										.size()
								&& selectedUsers.size() == savedUsers.size()
								&& selectedCustomGroups.size() == savedCustomGroups
										.size()
								&& !isSelectionChanged(selectedOrgInfos,
										savedOrgInfos)
								&& !isSelectionChanged(selectedAuthAdhocs,
										savedAuthAdhocs)
								&& !isSelectionChanged(selectedAuthLabels,
										savedAuthLabels)
								&& !isSelectionChanged(selectedUsers,
										savedUsers) && !isSelectionChanged(
									selectedCustomGroups, savedCustomGroups)))) {
					finish();
					return;
				}
			} else {
				if (!selectionManager.hasSelectedKeys()) {
					selectionManager.clearAll();
					setResult(RESULT_CANCELED);
					finish();
					return;
				}
			}

			dialog = WhistleUtils.showCenterDialogWithMode(
					SelectUserActivity.this,
					R.string.hint,
					R.string.select_user_dialog_hint,
					R.string.ok,
					R.string.cancel,
					false,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// On confirm, mode 4 puts the copied selection back through
							// finishTask; the other modes drop the whole selection. The two
							// add-group modes set no result code here.
							if (selectType == SELECT_ORG_FROM_CUSTOMAUTHORITYGROUP) {
								finishTask.execute();
							} else {
								selectionManager.clearAll();
								if (selectType != ADD_CUSTOM_ORG
										&& selectType != ADD_USER_CUSTOM_ORG)
									setResult(RESULT_CANCELED);
								finish();
							}
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					}, 2);
			dialog.show();
		}
	};

	/**
	 * Writes the mode 4 copy back into the manager. Since the selected* fields point at the
	 * manager's own maps, clear plus putAll changes the manager's state. When nothing was copied
	 * it clears everything. finish runs in onPostExecute, after the restore is done.
	 */
	private AsyncTask<Void, Void, Void> finishTask = new AsyncTask<Void, Void, Void>() {
		@Override
		protected void onPreExecute() {
			setLoadingViewState(3);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (savedOrgIds.isEmpty())
				selectionManager.clearAll();
			else {
				// savedOrgInfos, savedAuthAdhocs and savedAuthLabels are read below as well; only
				// savedOrgIds is tested for emptiness.
				selectedOrgIds.clear();
				selectedOrgIds.putAll(savedOrgIds);

				selectedUsers.clear();
				selectedUsers.putAll(savedUsers);

				selectedCustomGroups.clear();
				selectedCustomGroups.putAll(savedCustomGroups);

				// 恢复自定义群组的childSelcectCount
				Set<Entry<String, List<GroupInfo>>> set = selectedCustomGroups
						.entrySet();
				for (Map.Entry<String, List<GroupInfo>> entry : set) {
					for (GroupInfo item : entry.getValue()) {
						item.recoverySelectChildCount();
					}
				}

				selectedOrgInfos.clear();
				selectedOrgInfos.putAll(savedOrgInfos);
				Set<Entry<String, List<OrgInfoBean>>> orgInfoSet = selectedOrgInfos
						.entrySet();
				for (Map.Entry<String, List<OrgInfoBean>> entry : orgInfoSet) {
					for (OrgInfoBean item : entry.getValue()) {
						item.recoverySelectChildCount();
					}
				}

				selectedAuthAdhocs.clear();
				selectedAuthAdhocs.putAll(savedAuthAdhocs);
				Set<Entry<String, List<AuthAdhocBean>>> authAdhocSet = selectedAuthAdhocs
						.entrySet();
				for (Map.Entry<String, List<AuthAdhocBean>> entry : authAdhocSet) {
					for (AuthAdhocBean item : entry.getValue()) {
						item.recoverySelectChildCount();
					}
				}

				selectedAuthLabels.clear();
				selectedAuthLabels.putAll(savedAuthLabels);
				Set<Entry<String, List<AuthLabelBean>>> authLabel = selectedAuthLabels
						.entrySet();
				for (Map.Entry<String, List<AuthLabelBean>> entry : authLabel) {
					for (AuthLabelBean item : entry.getValue()) {
						item.recoverySelectChildCount();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissLoadingView();
			finish();
		}
	};

	private View crumbBar;
	private TextView exitButton;
	/**
	 * Returns to the root fragment: hides the crumb bar, drops every crumb, and removes every
	 * fragment above index 0 in one transaction. With stack [root, A, B], size is captured as 3,
	 * the loop runs twice and leaves [root].
	 */
	private OnClickListener exitClickListener = new ContinuousClickListener(
			1000) {
		@Override
		public void onContinuousClick(View view) {
			crumbBar.setVisibility(View.GONE);
			crumbBarContent.removeViews(0, crumbBarContent.getChildCount());
			crumbViews.clear();
			updateBackButton();
			currentFragment = contentFragment;
			contentFragment.refresh();
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			for (int i = 1, size = fragmentStack.size(); i < size; i++) {
				ft.setCustomAnimations(R.anim.fm_left_in, R.anim.fm_right_out);
				// Pops from the end on each pass, so the list shrinks while i counts up to the
				// size captured before the loop.
				ft.remove(fragmentStack.get(fragmentStack.size() - 1));
				fragmentStack.remove(fragmentStack.size() - 1);
			}
			ft.commit();
			refreshCurrentFragment();
		}
	};

	private HorizontalScrollView crumbBarScroll;
	private LinearLayout crumbBarContent;

	private View okButton;
	private View selectedLayout;
	private TextView descText;

	/**
	 * The fragment shown on top; refreshCurrentFragment uses its type to pick the refresh path.
	 */
	private Fragment currentFragment; // 当前显示的Fragment
	/**
	 * Index 0 is always contentFragment after initViews, and each addCrumb pushes one more. It
	 * stays one longer than crumbViews.
	 */
	private List<Fragment> fragmentStack = new ArrayList<Fragment>();
	Dialog dialog;
	private List<View> crumbViews;
	private AuthoritySearchFragment searchFragment;
	private AuthoritySelectFragment contentFragment;
	private boolean animEnabled = true;
	String defaultOrgName;
	private String groupId;

	private String msgId;

	private Map<String, OrgTreeBean> orgTree;

	/** 组织结构map结构 */
	private Map<String, List<String>> selectedOrgIds; // 已选择的组织机构 和自定义群组

	private Map<String, List<OrgInfoBean>> selectedOrgInfos; // 选择的组织机构:A360单位,组织机构,邮件群组

	private Map<String, List<OrgUserBean>> selectedUsers; // 用户ID 即自定义群组的成员

	private Map<String, List<CustomOrgListBean.GroupInfo>> selectedCustomGroups;// 自定义组织的群组Map

	private Map<String, List<AuthAdhocBean>> selectedAuthAdhocs;
	private Map<String, List<AuthLabelBean>> selectedAuthLabels;

	/**
	 * The saved* maps hold the mode 4 copy from onCreate and are read only by the close check and
	 * finishTask.
	 */
	private Map<String, List<String>> savedOrgIds;

	private Map<String, List<OrgInfoBean>> savedOrgInfos;

	private Map<String, List<OrgUserBean>> savedUsers;

	private Map<String, List<CustomOrgListBean.GroupInfo>> savedCustomGroups;

	private Map<String, List<AuthAdhocBean>> savedAuthAdhocs;
	private Map<String, List<AuthLabelBean>> savedAuthLabels;

	ReceiverSelectionManager selectionManager;
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

	/**
	 * Jumps back to the fragment of the clicked crumb. The clicked crumb is disabled so it cannot
	 * be clicked again while it is last, and addCrumb enables it again once a deeper crumb
	 * follows.
	 */
	private final class CrumbClickListener extends ContinuousClickListener {
		private Fragment fragment;

		public CrumbClickListener(Fragment fragment) {
			this.fragment = fragment;
			maxTime = 1000;
		}

		@Override
		public void onContinuousClick(View view) {
			currentFragment = fragment;
			view.setEnabled(false);
			// For crumb position p, crumbs after p are removed (index p+1). After the increment,
			// fragments from p+2 on are removed, because fragment p+1 is the clicked crumb's own.
			int index = crumbViews.indexOf(view) + 1;
			crumbBarContent.removeViews(index, crumbBarContent.getChildCount()
					- index);
			for (int i = index, size = crumbViews.size(); i < size; i++) {
				crumbViews.remove(crumbViews.size() - 1);
			}
			updateBackButton();
			index++;
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			for (int i = index, size = fragmentStack.size(); i < size; i++) {
				ft.setCustomAnimations(R.anim.fm_left_in, R.anim.fm_right_out);
				ft.remove(fragmentStack.get(fragmentStack.size() - 1));
				fragmentStack.remove(fragmentStack.size() - 1);
			}
			ft.commit();
			refreshCurrentFragment();
		}
	}

	/**
	 * Pushes a fragment and its crumb. The fragment is added over the earlier ones, not in place
	 * of them, so popping it shows the previous one again. The title is shortened for display with
	 * a 5dp left margin.
	 */
	public void addCrumb(String title, Fragment fragment) {
		fragmentStack.add(fragment);

		TextView crumbView = (TextView) View
				.inflate(this, R.layout.item_crumb, null);
		crumbView.setText(WhistleUtils.shortenText(title));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(UiUtils.dpToPx(this, 5.0F), 0, 0, 0);
		crumbView.setLayoutParams(lp);
		boolean clear = false;

		crumbView.setOnClickListener(new CrumbClickListener(fragment));

		// In the two add-group modes, a crumb titled with the all_group string is added without
		// the slide animation.
		if ((selectType == ADD_CUSTOM_ORG || selectType == ADD_USER_CUSTOM_ORG)
				&& getResources().getString(R.string.all_group).equals(title)) {
			clear = true;
		}
		crumbBarContent.addView(crumbView);
		if (crumbViews.size() > 0)
			crumbViews.get(crumbViews.size() - 1).setEnabled(true);
		crumbViews.add(crumbView);
		updateBackButton();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (!clear) {
			ft.setCustomAnimations(R.anim.fm_right_in, R.anim.fm_left_out);
		}
		ft.add(R.id.act_select_user_content, fragment).commit();
		currentFragment = fragment;
	}

	/**
	 * Wires the crumb bar, the bottom summary and the mode-specific OK button, then adds the
	 * search and root fragments. It must run after bindSelectionMaps and on the main thread, since
	 * it ends by filling the summary line.
	 */
	void initViews() {
		crumbBar = findViewById(R.id.act_select_user_crumb_bar);
		crumbBar.setVisibility(View.GONE);
		exitButton = (TextView) findViewById(R.id.act_select_user_exit);
		exitButton.setOnClickListener(exitClickListener);

		crumbBarScroll = (HorizontalScrollView) findViewById(R.id.crumb_bar_hsv);
		crumbBarContent = (LinearLayout) findViewById(R.id.crumb_bar_content);

		// 底部有“已选择”按钮
		selectedLayout = findViewById(R.id.ll_act_select_user_selected);
		selectedLayout.setOnClickListener(this);

		descText = (TextView) findViewById(R.id.tv_act_select_user_desc);
		okButton = findViewById(R.id.btn_act_select_user_ok);
		okButton.setOnClickListener(new ContinuousClickListener(1000) {

			@Override
			public void onContinuousClick(View v) {
				switch (selectType) {
				case SELECT_MOVE_TO_USER:
					if (!selectionManager.hasSelectedKeys()) {
						ToastUtils.makeText(SelectUserActivity.this,
								R.string.plase_select_receiver,
								Toast.LENGTH_SHORT).show();
						return;
					}
					// The relay dialog's confirm does nothing, and the dialog stays open, while
					// msgId is empty; otherwise it returns RESULT_OK.
					dialog = WhistleUtils.showCenterDialog(
							SelectUserActivity.this, R.string.relay_dilaog_title,
							R.string.relay_dilaog_msg,
									R.string.relay_dilaog_btn_text, R.string.cancel,
									false, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (TextUtils.isEmpty(msgId))
												return;
											dialog.dismiss();
											finishWithResult();
										}
									},
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
					dialog.show();
					break;
				case ADD_CUSTOM_ORG:
					// The emptiness check counts only org, user, ad hoc and label keys, so a
					// selection made only of custom groups is refused here.
					if (selectionManager.orgInfoListMap.size()
							+ selectionManager.orgUserListMap.size()
							+ selectionManager.authAdhocListMap.size()
							+ selectionManager.authLabelListMap.size() == 0) {
						ToastUtils.makeText(SelectUserActivity.this,
								R.string.org_numbers_not_null, Toast.LENGTH_SHORT)
								.show();
						return;
					}
					if (!WhistleUtils.isNetworkAvailable((Context) SelectUserActivity.this)) {
						ToastUtils.makeText(SelectUserActivity.this,
								R.string.network_Unavailable, Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// The selection is sent as JSON built by the manager. On success the returned
					// GroupInfo gets the name passed in, result 10 is set, the group detail screen
					// opens, and the selection is cleared before finish.
					String selectReceiver = selectionManager.buildSelectionJson();
					setLoadingViewState(1);
					DefaultResponseListener responseListeners = new DefaultResponseListener(
							actLoadingView) {
						@Override
						public void onSuccess(HttpResponse2 response) {
							super.onSuccess(response);
							GroupInfo groupInfo = (GroupInfo) ((DataObject) response.data).getData();
							groupInfo.setGroup_name(defaultOrgName);
							setResult(10);

							Intent intent = new Intent(SelectUserActivity.this,
									NoticeGroupDetailActivity.class);
							intent.putExtra(
									"notice_group_json",
									WhistleUtils.gson.toJson(groupInfo));
							startActivityForResult(intent, RESQUEST_CODE_ADDMEMBER);
							
							selectionManager.clearAll();
							finish();
						}
					};
					// On failure the loading view is hidden and the given error text is used; the
					// screen and the selection stay as they were.
					responseListeners.hideLoadingOnError = true;
					responseListeners.setErrorMessageRes(R.string.add_custom_org_fail);
					WhistleHttpApi.getInstance().setCustomAuthorityGroupInfo(
							defaultOrgName, selectReceiver, responseListeners);
					break;
				case ADD_USER_CUSTOM_ORG:
					if (selectionManager.orgInfoListMap.size()
							+ selectionManager.orgUserListMap.size()
							+ selectionManager.authAdhocListMap.size()
							+ selectionManager.authLabelListMap.size() == 0) {
						ToastUtils.makeText(SelectUserActivity.this,
								R.string.org_numbers_not_null, Toast.LENGTH_SHORT)
								.show();
						return;
					}
					selectReceiver = selectionManager.buildSelectionJson();
					setLoadingViewState(1);
					DefaultResponseListener responseListener = new DefaultResponseListener(
							actLoadingView) {
						@Override
						public void onSuccess(HttpResponse2 response) {
							super.onSuccess(response);
							Intent intent = new Intent();
							intent.putExtra("isMemberChanged", true);
							setResult(10, intent);
							selectionManager.clearAll();
							finish();
						}
					};
					responseListener.hideLoadingOnError = true;
					responseListener.setErrorMessageRes(R.string.add_user_org_fail);
					// Adds the chosen members to groupId and, on success, returns result 10 with
					// isMemberChanged set to true.
					WhistleHttpApi.getInstance().optCustomAuthorityGroupInfo(
							groupId, null, selectReceiver, 2, responseListener);
					break;
				default:
					// The plain receiver mode keeps the selection in the manager for the caller
					// and only finishes with RESULT_OK.
					if (!selectionManager.hasSelectedKeys()) {
						ToastUtils.makeText(SelectUserActivity.this,
								R.string.plase_select_receiver, Toast.LENGTH_SHORT)
								.show();
						return;
					}
					finishWithResult();
					break;
				}
			}
		});

		crumbViews = new ArrayList<View>();
		// Scrolls the crumb bar to its right end after every layout pass, so the newest crumb is
		// in view; onDestroy removes this listener.
		globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				crumbBarScroll.smoothScrollTo(
						crumbBarContent.getWidth(), 0);
			}
		};
		crumbBarContent.getViewTreeObserver().addOnGlobalLayoutListener(
				globalLayoutListener);

		searchFragment = new AuthoritySearchFragment();
		searchFragment.rootView = findViewById(R.id.act_select_user_search);

		contentFragment = new AuthoritySelectFragment();
		// Both add-group modes set isSelectUser to false on the root fragment, and relay mode sets
		// showMyClassEntry on it.
		if (selectType == ADD_CUSTOM_ORG
				|| selectType == ADD_USER_CUSTOM_ORG) {
			contentFragment.isSelectUser = false;
		}
		if (selectType == SELECT_MOVE_TO_USER) {
			contentFragment.showMyClassEntry = true;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.act_select_user_search, searchFragment);
		ft.add(R.id.act_select_user_content, contentFragment);
		ft.commit();
		fragmentStack.add(contentFragment);
		currentFragment = contentFragment;

		updateSelectionSummary();
	}

	/**
	 * Points the selected* fields at the manager's live maps; no copy is made, so this must run
	 * again if the manager's maps are replaced, as after the async restore.
	 */
	void bindSelectionMaps()// 储存已经选择的组织机构
	{
		selectedOrgIds = selectionManager.selectedKeyPaths;
		selectedOrgInfos = selectionManager.orgInfoListMap;
		selectedUsers = selectionManager.orgUserListMap;
		selectedCustomGroups = selectionManager.groupInfoListMap;
		selectedAuthAdhocs = selectionManager.authAdhocListMap;
		selectedAuthLabels = selectionManager.authLabelListMap;
	}

	void finishWithResult() {
		application.getPersonalManager();
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	private static final String ORG_TREE = "ORG_TREE";
	private static final String SELECT_ORG_JSON = "SELECT_ORG_JSON";
	private static final String SELECT_CUSTOM_ORG_JSON = "SELECT_CUSTOM_ORG_JSON";
	private static final String SELECT_USER_JSON = "SELECT_USER_JSON";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		AppLogger.debug(SelectUserActivity.class.getSimpleName(),
				"onSaveInstanceState : " + outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * 刷新选择的内容
	 */
	void updateSelectionSummary() {
		String desc = "";
		int orgCheckedCount = selectionManager.orgInfoListMap.size()
				+ selectionManager.authAdhocListMap.size()
				+ selectionManager.authLabelListMap.size();
		if (orgCheckedCount > 0) {
			desc += orgCheckedCount + "个组织+";
		}
		int groupCheckedCount = selectionManager.groupInfoListMap.size();
		if (groupCheckedCount > 0) {
			desc += groupCheckedCount + "个组+";
		}
		int userCheckedCount = selectionManager.orgUserListMap.size();
		if (userCheckedCount > 0) {
			desc += userCheckedCount + "个人+";
		}
		// The OK button and the "selected" row are enabled only while the manager reports selected
		// keys.
		okButton.setEnabled(selectionManager.hasSelectedKeys());
		selectedLayout.setEnabled(selectionManager.hasSelectedKeys());
		if (!TextUtils.isEmpty(desc)) {
			desc = desc.substring(0, desc.length() - 1);
		}

		if (!TextUtils.isEmpty(desc)
				&& selectionManager.getFilterItemMap().size() > 0) {
			desc += "+筛选条件";
		} else if (TextUtils.isEmpty(desc)
				&& selectionManager.getFilterItemMap().size() > 0) {
			desc += "筛选条件";
		}
		descText.setText(desc);

	}

	/**
	 * crumbBarContent is read here, so this path expects initViews to have run. The removal call
	 * differs by API level: 16 and above use removeOnGlobalLayoutListener, older ones the earlier
	 * name.
	 */
	@Override
	protected void onDestroy() {
		BroadcastUtils.unregisterReceiver(updateReceiver);
		handler.removeCallbacksAndMessages(null);
		if (Build.VERSION.SDK_INT >= 16) {
			crumbBarContent.getViewTreeObserver().removeOnGlobalLayoutListener(
					globalLayoutListener);
		} else {
			crumbBarContent.getViewTreeObserver().removeGlobalOnLayoutListener(
					globalLayoutListener);
		}
		super.onDestroy();
	}

	/**
	 * On the cancel action it compares the intent's msg_id with this screen's; only a match clears
	 * the selection and finishes.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_UPDATE_SELECTED_USER.equals(action)
					|| ACTION_UPDATE_SELECTED_USER_FROM_SEARCH.equals(action)) {
				updateSelectionSummary();
			} else if (ACTION_NOTICE_IS_CANCELED.equals(action)) { // 通知已被撤回时，收到广播，结束该界面
				String msgId = intent.getStringExtra("msg_id");
				if (msgId.equals(SelectUserActivity.this.msgId)) {
					if (selectionManager != null) {
						selectionManager.clearAll();
					}
					finish();
				}
			}
		}
	};

	/**
	 * Opens the list of selected items in the same mode; on return the top fragment and the
	 * summary are refreshed, since items may have been removed there.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_act_select_user_selected: // 已选中
			Intent intent = new Intent(this, SelectedUserActivity.class);
			intent.putExtra("JUMP_TO_SELECT_USER", selectType);
			startActivityForResult(intent, RESQUEST_CODE_SELECTUSER);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESQUEST_CODE_SELECTUSER == requestCode) {
			refreshCurrentFragment();
			updateSelectionSummary();
		} else if (requestCode == RESQUEST_CODE_SELECT_FILTER) {
			updateSelectionSummary();
		}
	}

	/**
	 * For an AuthoritySelectFragment it just refreshes. For a ContactSelectFragment it recounts
	 * items that are selected or whose parent is selected, putting orgs, ad hoc groups and labels
	 * in one count and users in another. The check-all box is on if the parent org is selected or
	 * parent-selected, or if both counts add up to listData's size. Example: 5 rows with 3 orgs
	 * and 2 users selected check the box.
	 */
	private void refreshCurrentFragment() {
		if (currentFragment != null
				&& currentFragment instanceof AuthoritySelectFragment) {
			AuthoritySelectFragment fragment = (AuthoritySelectFragment) currentFragment;
			fragment.refresh();
		}
		if (currentFragment != null
				&& currentFragment instanceof ContactSelectFragment) {
			ContactSelectFragment fragment = (ContactSelectFragment) currentFragment;
			if (fragment.checkAllBox != null) {
				fragment.selectedOrgCount = fragment.selectedUserCount = 0;
				if (fragment.orgInfos != null && fragment.orgInfos.size() > 0) {// 选中的班级
					for (OrgInfoBean item : fragment.orgInfos) {
						if (item.isSelected() || item.isParentSelected())
							fragment.selectedOrgCount++;
					}
				}
				if (fragment.orgUsers != null && fragment.orgUsers.size() > 0) {// 选中的人
					for (OrgUserBean item : fragment.orgUsers) {
						if (item.isSelected() || item.isParentSelected())
							fragment.selectedUserCount++;
					}
				}
				if (fragment.authAdhocs != null && fragment.authAdhocs.size() > 0) {
					for (AuthAdhocBean item : fragment.authAdhocs) {
						if (item.isSelected() || item.isParentSelected())
							fragment.selectedOrgCount++;
					}
				}
				if (fragment.authLabels != null && fragment.authLabels.size() > 0) {
					for (AuthLabelBean item : fragment.authLabels) {
						if (item.isSelected() || item.isParentSelected())
							fragment.selectedOrgCount++;
					}
				}
				fragment.checkAllBox.setChecked(fragment.parentOrg.isSelected()
						|| fragment.parentOrg.isParentSelected()
						|| fragment.listData.size() == fragment.selectedOrgCount
								+ fragment.selectedUserCount);
			}

			fragment.adapter.notifyDataSetChanged();
		}
		// Open search results are redrawn as well, since they show the same selection states.
		if (searchFragment.resultsVisible && searchFragment.resultAdapter != null)
			searchFragment.resultAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the crumb bar with the given text on the exit button; exitClickListener hides the bar
	 * again.
	 */
	public void showHint(@StringRes int resId) {
		exitButton.setText(resId);
		crumbBar.setVisibility(View.VISIBLE);
	}
}
