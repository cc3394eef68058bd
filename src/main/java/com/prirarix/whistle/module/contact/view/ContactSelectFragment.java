/*
 * One page of a drill-down receiver picker: it lists the orgs, users, ad hoc groups and labels
 * under parentOrg and lets the user check them. createContentView wires a select-all header row
 * and the adapter, then loadData either requests an OrgTreeBean (the endpoint is chosen by
 * loadType) or reuses a tree cached under selectPath. Both paths end in showList, which builds the
 * row maps, swaps in instances the selection manager already holds, counts selected rows and syncs
 * the select-all box. Row listeners keep selectedOrgCount and selectedUserCount in step and
 * broadcast a selection-change action. Tapping an org-like row pushes a deeper page onto the
 * activity's breadcrumb.
 */
package com.prirarix.whistle.module.contact.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.entity.AuthAdhocBean;
import com.prirarix.whistle.common.entity.AuthLabelBean;
import com.prirarix.whistle.common.entity.AuthorityBean;
import com.prirarix.whistle.common.entity.BaseBean;
import com.prirarix.whistle.common.entity.BaseOrgBean;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.OrgTreeBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;
import com.prirarix.whistle.common.utils.CheckBtnResID;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactSelectFragment extends BaseFragment {
    /**
     * One map per row, keyed by itemKeys. The adapter holds this same list, so clearing and
     * refilling it and then calling notifyDataSetChanged is how the view is refreshed.
     */
    List<Map<String, Object>> listData = new ArrayList<>();

    MultiLayoutAdapter adapter;

    /**
     * Chooses the request in loadData: 101 authority list, 102 authority org info, 103 org info,
     * 104 class info, 105 custom group. Other values send nothing.
     */
    int loadType;

    private SelectUserActivity activity;

    AuthorityBean authority;
    /**
     * Node whose children this page shows; the creator must set it before the view is built, or
     * the activity is finished.
     */
    BaseOrgBean parentOrg;

    OrgTreeBean orgTree;
    List<OrgInfoBean> orgInfos;
    List<OrgUserBean> orgUsers;
    List<AuthAdhocBean> authAdhocs;
    List<AuthLabelBean> authLabels;
    /**
     * Rows currently counted as selected. The org counter also covers ad hoc and label rows. Their
     * sum is compared with listData.size() to decide whether the select-all box is checked.
     */
    int selectedOrgCount, selectedUserCount;

    private ListView listView;
    private View rootView, checkAllView;
    CheckBox checkAllBox;

    private Map<String, OrgUserBean> orgUserMap;
    private Map<String, OrgInfoBean> orgInfoMap;
    private Map<String, AuthAdhocBean> authAdhocMap;
    private Map<String, AuthLabelBean> authLabelMap;
    ReceiverSelectionManager selectionManager;
    /**
     * Cache shared through the selection manager and keyed by selectPath, so returning to a page
     * can skip the network request.
     */
    private Map<String, OrgTreeBean> orgTreeCache;
    // 列表缓存键：父级选择路径-父级 id
    private String selectPath;

    /**
     * Position i of itemKeys binds to itemViewIds[i]. "isSelected" and "checkBoxClick" both target
     * cb_item, the two org-text keys both target tv_item_desc, and "isTeacher" goes to
     * tv_item_name, where ItemViewBinder turns the Boolean into the teacher flag.
     */
    private static final String[] itemKeys = new String[]{"name", "head", "show_arrow", "onItemClick",
            "isSelected", "checkBoxClick", "showOrgText", "OrgText", "isTeacher"};
    private static final int[] itemViewIds = new int[]{R.id.tv_item_name, R.id.iv_item_head,
            R.id.iv_item_right, R.id.ll_item, R.id.cb_item, R.id.cb_item, R.id.tv_item_desc,
            R.id.tv_item_desc, R.id.tv_item_name};
    private static final int[] itemLayouts = new int[]{R.layout.item_list_fm};

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_list, container, false);
        activity = (SelectUserActivity) getActivity();
        // With no parent there is nothing to load, so the bare root view is returned and nothing
        // else gets wired.
        if (parentOrg == null) {
            activity.finish();
            return rootView;
        }
        // Cache key; a parent with select path "P" and id "12" gives "P-12".
        selectPath = parentOrg.getSelectPath() + "-" + parentOrg.getId();
        loadingView.setEmptyMessage(R.string.number_list_is_empty);
        loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
        listView = (ListView) rootView.findViewById(R.id.lv_list);

        checkAllView = View.inflate(activity, R.layout.item_list_check_all, null);
        checkAllBox = (CheckBox) checkAllView.findViewById(R.id.cb_item_check_all);
        // The select-all starts checked when the parent, or one of its ancestors, is already
        // selected.
        checkAllBox.setChecked(parentOrg.isSelected() || parentOrg.isParentSelected());

        checkAllView.setOnClickListener(new CheckAllRowClickListener(this));
        checkAllBox.setOnClickListener(new CheckAllClickListener(this));
        // Stays hidden until showList has rows to show.
        checkAllView.setVisibility(View.GONE);
        // Added before setAdapter, which older Android ListView versions require for header views.
        listView.addHeaderView(checkAllView);

        Map<Integer, String[]> layoutFromMap = new HashMap<>();
        layoutFromMap.put(itemLayouts[0], itemKeys);
        Map<Integer, int[]> layoutToMap = new HashMap<>();
        layoutToMap.put(itemLayouts[0], itemViewIds);
        adapter = new MultiLayoutAdapter(activity, listData, itemLayouts,
                layoutFromMap, layoutToMap, ImageLoaderUtils.defaultOptions);

        adapter.viewBinder = new ItemViewBinder();
        listView.setAdapter(adapter);
        // The selection manager comes from the application object, so cached trees and selections
        // outlive this fragment and are seen by deeper pages.
        selectionManager = application.getPersonalManager();
        orgTreeCache = selectionManager.getOrgTreeMap();
        orgUserMap = selectionManager.getOrgUserMap();
        orgInfoMap = selectionManager.getOrgInfoMap();
        authAdhocMap = selectionManager.getAuthAdhocMap();
        authLabelMap = selectionManager.getAuthLabelMap();

        // The first load passes false so no toast is shown on failure; the retry button passes
        // true.
        loadData(false);
        setLoadingListener(new WhistleLoadingView.ActionListener() {
            @Override
            public void onRetryClick() {
                loadData(true);
            }

            @Override
            public void onEmptyClick(View view) {

            }
        });
        return rootView;
    }

    private class OrgCheckClickListener implements View.OnClickListener {
        private BaseOrgBean org;

        public OrgCheckClickListener(BaseOrgBean org) {
            this.org = org;
        }

        @Override
        public void onClick(View view) {
            // The new state is the inverse of what the row shows, and a row shows checked when the
            // item or its parent is selected. Tapping an item that is checked only through its
            // parent therefore gives false.
            boolean isCheck = !org.isSelected() && !org.isParentSelected();
            org.setSelected(isCheck);
            ImageView checkBox = (ImageView) view;
            // The icon is read back after setSelected, so an item whose parent is still selected
            // keeps the checked icon.
            int resId = org.isSelected() || org.isParentSelected()
                    ? CheckBtnResID.CHECKED.getResId() : CheckBtnResID.UNCHECKED.getResId();
            checkBox.setImageResource(resId);
            if (!isCheck && (checkAllBox != null && checkAllBox.isChecked())) {
                //check all 为选中，切子项不满足选中条件，需要将 check all 取消选中
                checkAllBox.setChecked(false);
            }
            if (checkAllBox != null) {
                // The counter moves by one per tap. On a page of 4 rows with 3 counted, checking
                // the last makes 4 == listData.size() and the select-all is checked.
                selectedOrgCount = isCheck ? selectedOrgCount + 1 : selectedOrgCount - 1;
                if (org.isParentSelected() || listData.size() == (selectedOrgCount + selectedUserCount)) {
                    checkAllBox.setChecked(true);
                }
            }
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.update_selected_user");
        }

    }

    private class OrgEnterClickListener implements View.OnClickListener {
        private BaseOrgBean org;

        public OrgEnterClickListener(BaseOrgBean org) {
            this.org = org;
        }

        @Override
        public void onClick(View view) {
            // A child page always uses loadType 102, whatever this page's type is, and inherits
            // the same authority.
            ContactSelectFragment f = new ContactSelectFragment();
            f.authority = authority;
            f.parentOrg = org;
            f.loadType = 102;
            activity.addCrumb(org.getName(), f);
        }
    }

    private class UserCheckClickListener implements View.OnClickListener {
        private OrgUserBean user;

        public UserCheckClickListener(OrgUserBean user) {
            this.user = user;
        }

        @Override
        public void onClick(View view) {
            // Same toggle rule as OrgCheckClickListener, applied to a user and its own counter.
            boolean isCheck = !user.isSelected() && !user.isParentSelected();
            user.setSelected(isCheck);
            ImageView checkBox = (ImageView) view;
            int resId = user.isSelected() || user.isParentSelected()
                    ? CheckBtnResID.CHECKED.getResId() : CheckBtnResID.UNCHECKED.getResId();
            checkBox.setImageResource(resId);
            if (!isCheck && (checkAllBox != null && checkAllBox.isChecked())) {
                //check all 为选中，切子项不满足选中条件，需要将 check all 取消选中
                checkAllBox.setChecked(false);
            }
            if (checkAllBox != null) {
                selectedUserCount = isCheck ? selectedUserCount + 1 : selectedUserCount - 1;
                if (user.isParentSelected() || listData.size() == (selectedOrgCount + selectedUserCount)) {
                    checkAllBox.setChecked(true);
                }
            }
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.update_selected_user");
        }
    }

    private final class ItemViewBinder implements MultiLayoutAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, Object textRepresentation) {

            // Boolean data on the name view is the isTeacher value. True adds a 16dp flag at the
            // right with padding, false clears both, so a reused view loses a flag left from an
            // earlier row.
            if (view.getId() == R.id.tv_item_name && data instanceof Boolean) {
                TextView textView = (TextView) view;
                if ((boolean) data) {
                    textView.setCompoundDrawablePadding((int) activity.getResources().getDimension(R.dimen.padding_flag_teacher));
                    IconicsDrawable d = new
                            IconicsDrawable(activity, WhistleIconFont.Icon.ico_flag_teacher).colorRes(R.color.app_theme_color).sizeDp(16);
                    d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
                    textView.setCompoundDrawables(null, null, d, null);
                } else {
                    textView.setCompoundDrawablePadding(0);
                    textView.setCompoundDrawables(null, null, null, null);
                }
                return true;
            }
            //设置用户头像
            if (view.getId() == R.id.iv_item_head && data instanceof OrgInfoBean) {
                ((CustomHeadView) view).setOrg((OrgInfoBean) data);
                return true;
            }
            if (view.getId() == R.id.iv_item_head && data instanceof OrgUserBean) {
                ((CustomHeadView) view).setUser((UserBean) data);
                return true;
            }
            if (view.getId() == R.id.iv_item_head
                    && (data instanceof AuthAdhocBean || data instanceof AuthLabelBean)) {
                ((CustomHeadView) view).setName(((BaseBean) data).getName());
                return true;
            }
            //设置选中状态
            if (view.getId() == R.id.cb_item && data instanceof BaseOrgBean) {
                view.setVisibility(View.VISIBLE);
                int resourceID = CheckBtnResID.UNCHECKED.getResId();
                if (((BaseOrgBean) data).isSelected() || ((BaseOrgBean) data).isParentSelected()){
                    resourceID = CheckBtnResID.CHECKED.getResId();
                } else if (((BaseOrgBean) data).getSelectChildTotalCount() > 0) {
                    resourceID = CheckBtnResID.CHECKED_PART.getResId();
                }
                ((ImageView) view).setImageResource(resourceID);
                return true;
            }
            if (view.getId() == R.id.cb_item && data instanceof OrgUserBean) {
                view.setVisibility(View.VISIBLE);
                boolean isCheck = ((OrgUserBean) data).isSelected() || ((OrgUserBean) data).isParentSelected();
                int resId = isCheck ? CheckBtnResID.CHECKED.getResId() : CheckBtnResID.UNCHECKED.getResId();
                ((ImageView) view).setImageResource(resId);
                return true;
            }
            // False hands every other key/view pair back to the adapter's default binding.
            return false;
        }
    }

    private void loadData(boolean isShowLoadingView) {
        setLoadingProgress(1);
        // A fresh request is made when there is no cached tree, or when the parent is checkable,
        // unselected and has no selected children. With a cached tree and 2 selected children the
        // cache is used; with 0, the tree is fetched again.
        int selectChildTotalCount = parentOrg.getSelectChildTotalCount();
        boolean hasChild = selectChildTotalCount > 0;
        boolean checkedResult = parentOrg.isCanChecked() && !parentOrg.isSelected() && !hasChild;
        if (checkedResult || !orgTreeCache.containsKey(selectPath) ) {
            //拼接数据请求回调结果
            responseCallback.setLoadingView(loadingView);
            responseCallback.showToast = isShowLoadingView;
            switch (loadType) {
                case 103:
                    WhistleHttpApi.getInstance().getOrgInfo(parentOrg.getOrganization_id(), responseCallback);
                    break;
                case 104:
                    WhistleHttpApi.getInstance().getClassInfo(application.getCurrentUser().getIdentity(), responseCallback);
                    break;
                case 105:
                    WhistleHttpApi.getInstance().getAuthCustomGroupInfoLimit(parentOrg.getId(), Integer.MAX_VALUE, responseCallback);
                    break;
                case 101:
                    WhistleHttpApi.getInstance().getUsrAuthorityList(authority.getAuthority_id(), responseCallback);
                    break;
                case 102:
                    WhistleHttpApi.getInstance().getAuthorityOrgInfo(parentOrg.getId(),
                            parentOrg.getRecv_user_lable(),
                            parentOrg.getReceiverType(),responseCallback);
                    break;
                default:
                    break;
            }
        } else {
            orgTree = orgTreeCache.get(selectPath);
            showList();
        }
    }
    /**
     * After the base listener's handling, the payload is treated as a DataObject of OrgTreeBean. A
     * null tree makes showList show the empty view.
     */
    private DefaultResponseListener responseCallback = new DefaultResponseListener() {
        @Override
        public void onSuccess(HttpResponse2 response) {
            super.onSuccess(response);
            DataObject<OrgTreeBean> dataObject = (DataObject<OrgTreeBean>) response.data;
            orgTree = dataObject.getData();
            showList();
        }
    };

    //item 点击事件
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A user row tap is forwarded to that row's checkbox, so it toggles through
            // UserCheckClickListener instead of opening a deeper page.
            View checkBox = view.findViewById(R.id.cb_item);
            checkBox.performClick();
        }
    };


    private void showList() {
        // Rows are rebuilt from scratch on every call, from both the network path and the cache
        // path.
        listData.clear();
        if (orgTree == null) {
            loadingView.setEmptyTitle(R.string.number_list_is_empty);
            loadingView.showEmptyView();
            setLoadingProgress(0);
            return;
        }
        orgInfos = orgTree.getOrg();
        orgUsers = orgTree.getUser();
        authAdhocs = orgTree.getAdhoc();
        authLabels = orgTree.getLabel();
        
        // For a teacher loading classes, the application records whether any class org came back.
        if (application.getCurrentUser().isTeacher() && 104 == loadType ) {
            application.setClassAuth(orgInfos != null && orgInfos.size() > 0);
        }
        
        // When all four groups are empty, the empty message depends on whether the tree reports
        // itself empty.
        if (orgInfos.size() <= 0 && orgUsers.size() <= 0 && authAdhocs.size() <= 0 && authLabels.size() <= 0) {
            loadingView.setEmptyTitle(orgTree.isEmpty()?R.string.number_list_is_empty_out_of_authority
                    : R.string.number_list_is_empty);
            loadingView.showEmptyView();
            setLoadingProgress(0);
            return;
        }
        // Counters are recomputed here, overwriting values left from earlier listener taps.
        selectedOrgCount = 0;
        selectedUserCount = 0;
        if (orgInfos.size() > 0) {
            for (int i = 0; i < orgInfos.size(); i++) {
                OrgInfoBean org = orgInfos.get(i);
                // Each item is linked to this page's parent before any state is read.
                org.setSelectParent(parentOrg);
                // When the selection manager already holds this item, its instance replaces the
                // fresh one, both in the row and in the list. Flags and later taps then act on the
                // shared object.
                if (selectionManager.isSelected(org)) {
                    //缓存中有选中数据，取选中数据
                    org = (OrgInfoBean) selectionManager.findSelected(org);
                    orgInfos.set(i, org);
                }
                // A row counts as selected if its own flag is set or the select-all box is already
                // checked.
                if (org.isSelected() || checkAllBox.isChecked()) {
                    selectedOrgCount += 1;
                }
                Map<String, Object> map = new HashMap<>();
                map.put(itemKeys[0], org.getName());
                map.put(itemKeys[1], org);
                map.put(itemKeys[2], true);
                map.put(itemKeys[3], new OrgEnterClickListener(org));
                map.put(itemKeys[4], org);
                map.put(itemKeys[5], new OrgCheckClickListener(org));

                // The description is the second-to-last entry of the org's path: [School, Grade 1,
                // Class 2] gives "Grade 1". It is stored with showOrgText set to false.
                List<OrgInfoBean> parentOrgPath = org.getOrgPath();
                String parent = "";
                if (parentOrgPath != null && parentOrgPath.size() > 1) {
                    parent = parentOrgPath.get(parentOrgPath.size() - 2).getName();
                }
                map.put(itemKeys[6], false);
                map.put(itemKeys[7], parent);
                map.put(itemKeys[8], false);
                listData.add(map);
            }
        }
        if (orgUsers.size() > 0) {
            for (int i = 0; i < orgUsers.size(); i++) {
                OrgUserBean user = orgUsers.get(i);
                user.setSelectParent(parentOrg);
                if (selectionManager.isSelected(user)) {
                    //缓存中有选中数据，取选中数据
                    user = (OrgUserBean) selectionManager.findSelected(user);
                    orgUsers.set(i, user);
                }
                if (user.isSelected() || checkAllBox.isChecked()) {
                    selectedUserCount += 1;
                }
                Map<String, Object> map = new HashMap<>();
                map.put(itemKeys[0], user.getName());
                map.put(itemKeys[1], user);
                map.put(itemKeys[2], false);
                map.put(itemKeys[3], itemClickListener);
                map.put(itemKeys[4], user);
                map.put(itemKeys[5], new UserCheckClickListener(user));

                // The description is the last path entry, [School, Class 2] giving "Class 2", and
                // it is shown only when non-empty.
                List<OrgInfoBean> parentOrgPath = user.getOrgPath();
                String parent = "";
                if (parentOrgPath != null && parentOrgPath.size() > 0) {
                    parent = parentOrgPath.get(parentOrgPath.size() - 1).getName();
                }
                boolean showDesc = !TextUtils.isEmpty(parent);
                map.put(itemKeys[6], showDesc);
                map.put(itemKeys[7], parent);
                map.put(itemKeys[8], user.isTeacher());
                listData.add(map);
            }
        }
        //增加临时群组和动态组
        if (authAdhocs.size() > 0) {
            for (int i = 0; i < authAdhocs.size(); i++) {
                AuthAdhocBean adhoc = authAdhocs.get(i);
                adhoc.setSelectParent(parentOrg);
                if (selectionManager.isSelected(adhoc)) {
                    //缓存中有选中数据，取选中数据
                    adhoc = (AuthAdhocBean) selectionManager.findSelected(adhoc);
                    authAdhocs.set(i, adhoc);
                }
                if (adhoc.isSelected() || checkAllBox.isChecked()) {
                    selectedOrgCount += 1;
                }
                Map<String, Object> map = new HashMap<>();
                map.put(itemKeys[0], adhoc.getName());
                map.put(itemKeys[1], adhoc);
                map.put(itemKeys[2], true);
                // Ad hoc groups open through OrgEnterClickListener too, so their child page loads
                // with type 102.
                map.put(itemKeys[3], new OrgEnterClickListener(adhoc));
                map.put(itemKeys[4], adhoc);
                map.put(itemKeys[5], new OrgCheckClickListener(adhoc));
                map.put(itemKeys[6], false);
                map.put(itemKeys[7], "");
                map.put(itemKeys[8], false);
                listData.add(map);
            }
        }
        if (authLabels.size() > 0) {
            for (int i = 0; i < authLabels.size(); i++) {
                AuthLabelBean label = authLabels.get(i);
                label.setSelectParent(parentOrg);
                if (selectionManager.isSelected(label)) {
                    //缓存中有选中数据，取选中数据
                    label = (AuthLabelBean) selectionManager.findSelected(label);
                    authLabels.set(i, label);
                }
                if (label.isSelected() || checkAllBox.isChecked()) {
                    selectedOrgCount += 1;
                }
                Map<String, Object> map = new HashMap<>();
                map.put(itemKeys[0], label.getName());
                map.put(itemKeys[1], label);
                map.put(itemKeys[2], true);
                map.put(itemKeys[3], new OrgEnterClickListener(label));
                map.put(itemKeys[4], label);
                map.put(itemKeys[5], new OrgCheckClickListener(label));
                map.put(itemKeys[6], false);
                map.put(itemKeys[7], "");
                map.put(itemKeys[8], false);
                listData.add(map);
            }
        }
        // The list is known to be non-empty here, so the box is checked only when every row was
        // counted, for example 5 rows with 5 counted.
        checkAllBox.setChecked(listData.size() == (selectedUserCount + selectedOrgCount));
        // The tree is cached, with its swapped-in selected instances, so the next visit to this
        // path can skip the request.
        orgTreeCache.put(selectPath, orgTree);
        checkAllView.setVisibility(View.VISIBLE);
        loadingView.hide();
        adapter.notifyDataSetChanged();
    }

}
