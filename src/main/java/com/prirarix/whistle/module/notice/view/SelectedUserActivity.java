/*
 * Shows the receivers already chosen (custom groups, labels, ad hoc groups, org units and org
 * users) as a list where every row starts ticked, so the user can untick some. onCreate reads the
 * selection maps from the ReceiverSelectionManager, adds an optional filter-tips header and a
 * check-all header, then fills the shared items list through the add*Items methods. Within each
 * section, rows are sorted by the pinyin of their names. Row taps and check-all flip each row's
 * "isChecked" entry and keep selectedCount in step. finish() writes unticked rows back to the
 * manager's beans as unselected, and onActivityResult refreshes or removes the tips header after
 * the filter screen returns.
 */
package com.prirarix.whistle.module.notice.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.AuthAdhocBean;
import com.prirarix.whistle.common.entity.AuthLabelBean;
import com.prirarix.whistle.common.entity.BaseBean;
import com.prirarix.whistle.common.entity.CustomOrgListBean;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.entity.SelectFilterBean;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;
import com.prirarix.whistle.common.utils.CheckBtnResID;
import com.prirarix.whistle.common.utils.OrgTreeAdapterBuilder;
import com.prirarix.whistle.common.utils.PinyinComparator;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.RoundedImageOptions;
import com.prirarix.whistle.common.widget.IMultiLayoutAdapterCallBack;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.whistle.module.contact.view.SelectFilterActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Silences the lint hint to use SparseArray for the Integer-keyed HashMaps built in onCreate
 * (mapList and viewList).
 */
@SuppressLint("UseSparseArrays")
public class SelectedUserActivity extends SwipeBackActivity {
    /**
     * These maps are the manager's own objects, keyed by select key. The list under a key can hold
     * several beans: one row shows the first, and finish() clears every bean in the list.
     */
    private Map<String, List<CustomOrgListBean.GroupInfo>> groupInfoMap;
    private Map<String, List<OrgInfoBean>> orgInfoMap;
    private Map<String, List<AuthAdhocBean>> authAdhocMap;
    private Map<String, List<AuthLabelBean>> authLabelMap;
    private Map<String, List<OrgUserBean>> orgUserMap;
    /**
     * Used only for the tips header; filter entries are neither rows nor counted in selectedCount.
     */
    private Map<String, List<SelectFilterBean.FilterItemBean>> filterMap;

    CheckBox checkAll;
    MultiLayoutAdapter adapter;
    private ListView listView;
    /**
     * One map per row, keyed by mapKeys. The adapter is given this same list, so edits show after
     * notifyDataSetChanged.
     */
    List<Map<String, Object>> items;
    /**
     * Starts as the number of keys across the five maps, which equals items.size() once the rows
     * are built, since each key yields exactly one row.
     */
    int selectedCount;// 选中的传递对象个数
    private View tipsView;
    private TextView tipsText;

    private int[] layoutIds = new int[]{R.layout.item_list_selected_user};
    /**
     * Parallel to viewIds: the key at index i binds to the view at index i. "showParentName" and
     * "ParentName" both target tv_item_desc, and "name" and "isTeacher" both target tv_item_name.
     * Index 3 is the checked flag read throughout the class.
     */
    String[] mapKeys = new String[]{"name", "onItemClick", "head", "isChecked", "showParentName", "ParentName", "isTeacher"};
    private int[] viewIds = new int[]{R.id.tv_item_name, R.id.ll_item, R.id.iv_item_head, R.id.cb_item, R.id.tv_item_desc, R.id.tv_item_desc, R.id.tv_item_name};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list);
        setIphoneTitle("已选择的接收范围");
        // Set before anything else, so the caller gets RESULT_OK however the screen is left.
        setResult(Activity.RESULT_OK);
        // init data
        ReceiverSelectionManager receiverManager = application.getPersonalManager();
        groupInfoMap = receiverManager.groupInfoListMap;
        orgInfoMap = receiverManager.orgInfoListMap;
        authAdhocMap = receiverManager.authAdhocListMap;
        authLabelMap = receiverManager.authLabelListMap;
        orgUserMap = receiverManager.orgUserListMap;
        filterMap = receiverManager.getFilterItemMap();
        // Counts selection keys, not beans, so a key with several beans counts once.
        selectedCount = groupInfoMap.size() + orgInfoMap.size() + authAdhocMap.size() + authLabelMap.size() + orgUserMap.size();

        listView = (ListView) findViewById(R.id.lv_list);
        // 如果有筛选条件，首屏提醒筛选条件
        if (filterMap.size() > 0) {
            tipsView = View.inflate(this, R.layout.item_list_tips, null);
            tipsText = (TextView) tipsView.findViewById(R.id.item_list_tips_tv);
            ImageView arrowIv = (ImageView) tipsView.findViewById(R.id.item_list_tips_iv);
            tipsText.setMaxLines(2);
            tipsText.setEllipsize(TextUtils.TruncateAt.END);
            arrowIv.setImageResource(R.drawable.btn_filter_tips_arrow);
            tipsView.findViewById(R.id.ll_list_tips).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SelectedUserActivity.this, SelectFilterActivity.class);
                    // Forwards the caller's JUMP_TO_SELECT_USER value (default 1) as
                    // jumpToSelectFilter. The result arrives in onActivityResult with request code
                    // 0.
                    intent.putExtra("jumpToSelectFilter", getIntent().getIntExtra("JUMP_TO_SELECT_USER", 1)); // 跳转到筛选页面
                    SelectedUserActivity.this.startActivityForResult(intent, 0);
                }
            });
            // Added before setAdapter and before the check-all header, so the tips appear above
            // check-all.
            listView.addHeaderView(tipsView);
        }

        // 全选view
        View checkAllView = View.inflate(this, R.layout.item_list_check_all, null);
        checkAll = (CheckBox) checkAllView.findViewById(R.id.cb_item_check_all);
        // Starts checked because every row is created ticked.
        checkAll.setChecked(true);
        checkAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the row area outside the box does not toggle the CheckBox, so it is
                // flipped here. The box's own listener below runs after the widget has toggled
                // itself, so it only reads the new state.
                checkAll.setChecked(!checkAll.isChecked());
                selectedCount = checkAll.isChecked() ? items.size() : 0;
                for (Map<String, Object> map : items) {
                    // Writes the new state into every row map, where CheckItemClickListener and
                    // finish() read it.
                    map.put(mapKeys[3], checkAll.isChecked());
                }
                adapter.notifyDataSetChanged();
            }
        });
        checkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCount = checkAll.isChecked() ? items.size() : 0;
                for (Map<String, Object> map : items) {
                    map.put(mapKeys[3], checkAll.isChecked());
                }
                adapter.notifyDataSetChanged();
            }
        });
        listView.addHeaderView(checkAllView);

        // Built before the adapter so that the adapter holds the same list the add*Items methods
        // later fill.
        items = new ArrayList<Map<String, Object>>();
        // 生成item使用的多布局entity
        Map<Integer, String[]> mapList = new HashMap<Integer, String[]>();
        mapList.put(layoutIds[0], mapKeys);
        Map<Integer, int[]> viewList = new HashMap<Integer, int[]>();
        viewList.put(layoutIds[0], viewIds);
        RoundedImageOptions imageOptions = new RoundedImageOptions(R.drawable.app_def,
                (int) (30.0F * WhistleUtils.getDensity(this)));
        imageOptions.imageWidth = (int) (WhistleUtils.getDensity(this) * 60.0F);
        imageOptions.imageHeight = (int) (WhistleUtils.getDensity(this) * 60.0F);
        DisplayImageOptions options = imageOptions.buildOptions();

        adapter = new MultiLayoutAdapter(this, items, layoutIds, mapList, viewList, options);
        adapter.callBack = new IMultiLayoutAdapterCallBack() {
            @Override
            public void onImageLoadFail(Object item, View view, int id) {
                // Picks a fallback icon by bean type when the head image fails to load; item is
                // the bean stored under "head".
                if (id == R.id.iv_item_head && item instanceof OrgUserBean) {
                    ((ImageView) view).setImageResource(((OrgUserBean) item).isTeacher() ? R.drawable.teacher : R.drawable.student);
                }else if (id == R.id.iv_item_head && item instanceof AuthAdhocBean) {
                    ((ImageView) view).setImageResource(R.drawable.qw_teanrties_icon);
                }else if (id == R.id.iv_item_head && item instanceof AuthLabelBean) {
                    ((ImageView) view).setImageResource(R.drawable.qw_label_icon);
                }else if (id == R.id.iv_item_head && item instanceof OrgInfoBean) {
                    ((ImageView) view).setImageResource(R.drawable.qw_orniazation_icon);
                }else if (id == R.id.iv_item_head && item instanceof CustomOrgListBean.GroupInfo) {
                    ((ImageView) view).setImageResource(R.drawable.qw_custom_group_icon);
                }
            }
        };
        // Binder from OrgTreeAdapterBuilder for the name view, which receives both "name" and
        // "isTeacher".
        adapter.viewBinder = OrgTreeAdapterBuilder.teacherFlagBinder(R.id.tv_item_name);


        listView.setAdapter(adapter);
        // 跳转判断
        switch (getIntent().getIntExtra("JUMP_TO_SELECT_USER", 1)) {
            case 2:
            case 3:
                setIphoneTitle("已选择的组详情");
                break;
        }
        // With nothing selected, no rows are built and the loading view shows the empty hint
        // instead.
        if (selectedCount == 0) {
            actLoadingView.setEmptyTitle(R.string.selected_user_empty_hint);
            setLoadingViewState(0);
        } else {
            // This call order fixes the section order: groups, labels, ad hoc, org units, then
            // users. Sorting happens only within each section.
            addGroupItems();
            addLabelItems();
            addAdhocItems();
            addOrgItems();
            addOrgUserItems();
            adapter.notifyDataSetChanged();
            // 加载条件时第一条显示筛选条件
            if(filterMap.size() > 0){
                // tipsText exists here because the same filterMap check created the header.
                showFilterTips();
            }
        }
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    private void showFilterTips(){
        // Joins every filter item's name across all keys with "、" and then drops the trailing
        // separator; items A and B give "A、B". With no items the tip is just the resource prefix.
        String filterStr = "";
        for (Map.Entry<String, List<SelectFilterBean.FilterItemBean>> entry : filterMap.entrySet()) {
            List<SelectFilterBean.FilterItemBean> filterItems = entry.getValue();
            for (SelectFilterBean.FilterItemBean filterItem : filterItems) {
                filterStr += filterItem.getName() + "、";
            }
        }
        if (!TextUtils.isEmpty(filterStr)) {
            filterStr = filterStr.substring(0, filterStr.length() - 1);
        }
        String tip = getResources().getString(R.string.selected_filter_tips) + filterStr;
        tipsText.setText(tip);
    }

    private void addGroupItems() {
        if (groupInfoMap.size() != 0) {
            List<CustomOrgListBean.GroupInfo> beans = new ArrayList<CustomOrgListBean.GroupInfo>();
            for (Map.Entry<String, List<CustomOrgListBean.GroupInfo>> entry : groupInfoMap.entrySet()) {
                // Only the first bean of each key becomes a row, so every list must be non-empty.
                beans.add(entry.getValue().get(0));
            }
            Collections.sort(beans, new BeanNameComparator());
            // 初始化数据
            for (CustomOrgListBean.GroupInfo bean : beans) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(mapKeys[0], bean.getGroup_name());
                // The listener keeps this row's own map, so a tap flips only this row's flag.
                map.put(mapKeys[1], new CheckItemClickListener(map));
                map.put(mapKeys[2], bean);
                map.put(mapKeys[3], true);
                // Groups, labels and ad hoc rows have no second line and no teacher flag.
                map.put(mapKeys[4], false);
                map.put(mapKeys[5], "");
                map.put(mapKeys[6], false);
                items.add(map);
            }
        }
    }

    private void addLabelItems() {
        if (authLabelMap.size() != 0) {
            List<AuthLabelBean> beans = new ArrayList<AuthLabelBean>();
            for (Map.Entry<String, List<AuthLabelBean>> entry : authLabelMap.entrySet()) {
                beans.add(entry.getValue().get(0));
            }
            Collections.sort(beans, new BeanNameComparator());
            // 初始化数据
            for (AuthLabelBean bean : beans) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(mapKeys[0], bean.getName());
                map.put(mapKeys[1], new CheckItemClickListener(map));
                map.put(mapKeys[2], bean);
                map.put(mapKeys[3], true);
                map.put(mapKeys[4], false);
                map.put(mapKeys[5], "");
                map.put(mapKeys[6], false);
                items.add(map);
            }
        }
    }


    private void addAdhocItems() {
        if (authAdhocMap.size() != 0) {
            List<AuthAdhocBean> beans = new ArrayList<AuthAdhocBean>();
            for (Map.Entry<String, List<AuthAdhocBean>> entry : authAdhocMap.entrySet()) {
                beans.add(entry.getValue().get(0));
            }
            Collections.sort(beans, new BeanNameComparator());
            // 初始化数据
            for (AuthAdhocBean bean : beans) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(mapKeys[0], bean.getName());
                map.put(mapKeys[1], new CheckItemClickListener(map));
                map.put(mapKeys[2], bean);
                map.put(mapKeys[3], true);
                map.put(mapKeys[4], false);
                map.put(mapKeys[5], "");
                map.put(mapKeys[6], false);
                items.add(map);
            }
        }
    }

    private void addOrgItems() {
        if (orgInfoMap.size() != 0) {
            List<OrgInfoBean> beans = new ArrayList<OrgInfoBean>();
            for (Map.Entry<String, List<OrgInfoBean>> entry : orgInfoMap.entrySet()) {
                beans.add(entry.getValue().get(0));
            }
            Collections.sort(beans, new BeanNameComparator());
            // 初始化数据
            for (OrgInfoBean bean : beans) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(mapKeys[0], bean.getName());
                map.put(mapKeys[1], new CheckItemClickListener(map));
                map.put(mapKeys[2], bean);
                map.put(mapKeys[3], true);
                String deptNameFirst = "";
                List<OrgInfoBean> deptPathList = bean.getOrgPath();
                // Uses the second-to-last path entry: the path [School, Grade, Class] gives
                // "Grade". A null path or one with a single entry leaves "" and hides the line.
                if (deptPathList != null && deptPathList.size() > 1) {
                    deptNameFirst = deptPathList.get(deptPathList.size() - 2).getName();
                }
                // The description line shows only when a parent name was found.
                map.put(mapKeys[4], !TextUtils.isEmpty(deptNameFirst));
                map.put(mapKeys[5], deptNameFirst);
                map.put(mapKeys[6], false);
                items.add(map);
            }
        }
    }

    private void addOrgUserItems() {
        if (orgUserMap.size() != 0) {
            List<OrgUserBean> beans = new ArrayList<OrgUserBean>();
            for (Map.Entry<String, List<OrgUserBean>> entry : orgUserMap.entrySet()) {
                beans.add(entry.getValue().get(0));
            }
            Collections.sort(beans, new BeanNameComparator());
            // 初始化数据
            for (OrgUserBean bean : beans) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(mapKeys[0], bean.getName());
                map.put(mapKeys[1], new CheckItemClickListener(map));
                map.put(mapKeys[2], bean);
                map.put(mapKeys[3], true);
                String deptNameFirst = "";
                List<OrgInfoBean> deptPathList = bean.getOrgPath();
                // Uses the last path entry: the path [School, Grade, Class] gives "Class". A null
                // or empty path hides the line.
                if (deptPathList != null && deptPathList.size() > 0) {
                    deptNameFirst = deptPathList.get(deptPathList.size() - 1).getName();
                }
                map.put(mapKeys[4], !TextUtils.isEmpty(deptNameFirst));
                map.put(mapKeys[5], deptNameFirst);
                // The teacher flag feeds the name binder; the head fallback icon also reads
                // isTeacher() from the bean.
                map.put(mapKeys[6], bean.isTeacher());
                items.add(map);
            }
        }
    }

    private final class CheckItemClickListener implements View.OnClickListener {
        private Map<String, Object> itemData;

        public CheckItemClickListener(Map<String, Object> map) {
            itemData = map;
        }

        @Override
        public final void onClick(final View v) {
            // Flips this row's flag; unboxing needs the flag to be set, which each add*Items
            // method does.
            itemData.put(mapKeys[3], !(Boolean) itemData.get(mapKeys[3]));
            boolean bBtnState = (Boolean) itemData.get(mapKeys[3]);
            // The icon is looked up inside the clicked row view v, so only this row's image
            // changes.
            ImageView cbItem = (ImageView) v.findViewById(R.id.cb_item);
            cbItem.setImageResource(bBtnState ? CheckBtnResID.CHECKED.getResId() : CheckBtnResID.UNCHECKED.getResId());
            // Check-all sets selectedCount to the full total or to zero, so the count follows the
            // ticked rows here.
            selectedCount = bBtnState ? selectedCount + 1 : selectedCount - 1;
            // 更新全选状态
            checkAll.setChecked(items.size() == selectedCount);
        }
    }

    /**
     * 关闭时将取消勾选的对象置为未选中
     */
    @Override
    public void finish() {
        // Only unticked rows change the manager; ticked rows are left as they were.
        for (Map<String, Object> map : items) {
            if (!(Boolean) map.get(mapKeys[3])) {
                Object obj = map.get(mapKeys[2]);
                if (obj instanceof OrgInfoBean) {
                    // Fetches every bean under the row's select key from the manager's map and
                    // clears each one, not just the bean shown.
                    List<OrgInfoBean> list = orgInfoMap.get(((OrgInfoBean) obj).getSelectKey());
                    for (int i = list.size() - 1; i >= 0; i--) {
                        list.get(i).setSelected(false);
                    }
                }
                if (obj instanceof OrgUserBean) {
                    List<OrgUserBean> list = orgUserMap.get(((OrgUserBean) obj).getSelectKey());
                    for (int i = list.size() - 1; i >= 0; i--) {
                        list.get(i).setSelected(false);
                    }
                }
                if (obj instanceof AuthAdhocBean) {
                    List<AuthAdhocBean> list = authAdhocMap.get(((AuthAdhocBean) obj).getSelectKey());
                    for (int i = list.size() - 1; i >= 0; i--) {
                        list.get(i).setSelected(false);
                    }
                }
                if (obj instanceof AuthLabelBean) {
                    List<AuthLabelBean> list = authLabelMap.get(((AuthLabelBean) obj).getSelectKey());
                    for (int i = list.size() - 1; i >= 0; i--) {
                        list.get(i).setSelected(false);
                    }
                }
                if (obj instanceof CustomOrgListBean.GroupInfo) {
                    List<CustomOrgListBean.GroupInfo> list = groupInfoMap.get(((CustomOrgListBean.GroupInfo) obj).getSelectKey());
                    for (int i = list.size() - 1; i >= 0; i--) {
                        list.get(i).setSelected(false);
                    }
                }
            }
        }
        // Called after the write-back, so the manager's beans are updated before the activity
        // closes.
        super.finish();
    }

    private final class BeanNameComparator<T> implements Comparator<T> {// 实现了比较器接口，实现了根据中文姓名进行排序
        @Override
        public final int compare(T lhs, T rhs) {
            // A null bean or null name compares as "". The cast requires every sorted bean type to
            // be a BaseBean.
            String left = ((BaseBean) lhs) != null ? (((BaseBean) lhs).getName() != null ? ((BaseBean) lhs).getName() : "") : "";
            String right = ((BaseBean) rhs) != null ? (((BaseBean) rhs).getName() != null ? ((BaseBean) rhs).getName() : "") : "";
            return PinyinComparator.compare(left, right);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 在筛选条件页面将筛选条件置空，返回时移除筛选条件
        if(filterMap.size() == 0){
            listView.removeHeaderView(tipsView);
        }else{
            showFilterTips();
        }
    }
}
