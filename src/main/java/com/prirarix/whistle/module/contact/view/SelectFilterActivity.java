/*
 * Lets the user pick filter values, grouped by field, and stores the choice. loadFilters fetches
 * the groups from the server and marks items already held in ReceiverSelectionManager's filter map
 * as selected. It then adds one row per group to dataList. layoutFiller fills each group's
 * SelectFilterLayout with one CheckBox per item and records every layout it fills in
 * filterLayouts. Reset and Save walk those layouts and also every group in dataList, so groups
 * whose rows were never drawn are covered too.
 */
package com.prirarix.whistle.module.contact.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.SelectFilterBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.whistle.common.widget.SelectFilterLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 筛选选择
 */
public class SelectFilterActivity extends IphoneTitleBarActivity implements View.OnClickListener {

    /**
     * One map per group: its name under "title" and the SelectFilterBean under "itemList".
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

    private static final int[] itemLayouts = {R.layout.item_filter_list};
    private static final String[] itemKeys = {"title", "itemList"};
    /**
     * Parallel to itemKeys: the title goes to the group name view and the bean to the filter
     * layout.
     */
    private static final int[] itemViewIds = {R.id.tv_item_filter_group_name, R.id.fl_filter_item_list};
    private MultiLayoutAdapter adapter;
    /**
     * Items already stored in ReceiverSelectionManager, keyed by a group's field; read again on
     * each load.
     */
    private Map<String, List<SelectFilterBean.FilterItemBean>> filterMap;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setIphoneTitle(R.string.select_user_filter);
        setContentView(R.layout.activity_select_filter);
        ListView lv = (ListView) findViewById(R.id.lv_filter_list);
        Map<Integer, String[]> itemKeysLayertoItemKey = new HashMap<Integer, String[]>();
        itemKeysLayertoItemKey.put(itemLayouts[0], itemKeys);
        Map<Integer, int[]> mViewIdsLayerToViewId = new HashMap<Integer, int[]>();
        mViewIdsLayerToViewId.put(itemLayouts[0], itemViewIds);
        adapter = new MultiLayoutAdapter(this, dataList, itemLayouts, itemKeysLayertoItemKey, mViewIdsLayerToViewId, ImageLoaderUtils.defaultOptions);
        adapter.viewBinder = layoutFiller;
        lv.setAdapter(adapter);
        findViewById(R.id.btn_filter_reset).setOnClickListener(this);
        findViewById(R.id.btn_filter_save).setOnClickListener(this);
        // The load starts before the retry listener is set; the listener only matters after a
        // failure.
        loadFilters();
        setLoadingViewListener(new WhistleLoadingView.ActionListener() {
            @Override
            public void onRetryClick() {
                if(WhistleUtils.checkNetwork(SelectFilterActivity.this, getAnanLoadingView())) {
                    loadFilters();
                }
            }

            @Override
            public void onEmptyClick(View view) {
            }
        });
    }

    private void loadFilters() {
        setLoadingViewState(1);
        filterMap = ReceiverSelectionManager.getInstance().getFilterItemMap();
        WhistleHttpApi.getInstance().getFilters(new DefaultResponseListener<DataObject<List<SelectFilterBean>>>(actLoadingView) {

            @Override
            public void onSuccess(HttpResponse2<DataObject<List<SelectFilterBean>>> response) {
                List<SelectFilterBean> groups = response.data.getData();
                // No groups shows the empty state and leaves dataList untouched.
                if(groups==null || groups.size()==0){
                    setLoadingViewState(0);
                }else{
                    for(SelectFilterBean group:groups){
                        // Null or empty when nothing is stored for this field; the group then
                        // keeps the server's items unchanged.
                        List<SelectFilterBean.FilterItemBean> items = filterMap.get(group.getField());
                        if(items!=null && items.size()>0){
                            for(SelectFilterBean.FilterItemBean item:items){
                                // Relies on FilterItemBean equality to find the stored item in the
                                // server list. If the item is absent, indexOf returns -1 and
                                // the item is skipped.
                                int indexOf = group.getValue().indexOf(item);
                                if(indexOf<0){
                                    continue;
                                }
                                // The stored item is marked selected with selectChanged false and
                                // put in the server list in place of the equal item, so the rows
                                // bind to the same object found in filterMap.
                                item.setSelected(true);
                                item.setSelectChanged(false);
                                group.getValue().set(indexOf, item);
                            }
                        }
                    }
                    for(SelectFilterBean group:groups){
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put(itemKeys[0], group.getName());
                        map.put(itemKeys[1], group);
                        dataList.add(map);
                    }
                    // Cleared because the redraw after notifyDataSetChanged adds each bound layout
                    // again.
                    filterLayouts.clear();
                    adapter.notifyDataSetChanged();
                    super.onSuccess(response);
                }
            }
        });
    }
    
    @Override
    protected View createLeftView() {
        View tv = generateTextLeftView(R.string.cancel);
        // Cancel closes the screen without saving any item.
        tv.setOnClickListener(new ContinuousClickListener() {
            
            @Override
            public void onContinuousClick(View paramView) {
                finish();
            }
        });
        return tv;
    }

    private List<SelectFilterLayout> filterLayouts = new ArrayList<SelectFilterLayout>();
    /**
     * For a group's layout it removes old children and adds one CheckBox per item, with
     * itemSpacing as right and bottom margin and the check state from isSelected. It also links
     * each item back to its group. The title view returns false and gets default binding.
     */
    private MultiLayoutAdapter.ViewBinder layoutFiller = new MultiLayoutAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Object data, Object textRepresentation) {
            boolean bound = false;
            if(view.getId() == R.id.fl_filter_item_list && (data instanceof SelectFilterBean) ){
                SelectFilterLayout fl = (SelectFilterLayout) view;
                SelectFilterBean selectFilterBean = (SelectFilterBean) data;
                fl.removeAllViews();
                List<SelectFilterBean.FilterItemBean> itemList = selectFilterBean.getValue();
                for (SelectFilterBean.FilterItemBean item : itemList) {
                    item.setGroup(selectFilterBean);
                    ViewGroup.MarginLayoutParams layoutParams = new
                            ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 0, fl.itemSpacing, fl.itemSpacing);
                    CheckBox childView = (CheckBox) View.inflate(fl.context, R.layout.item_cb_filter, null);
                    childView.setLayoutParams(layoutParams);
                    childView.setText(item.getName());
                    childView.setChecked(item.isSelected());
                    // Each box reports to its layout's FilterCheckListener, which Save reads back
                    // through fl.selectedItems.
                    childView.setOnCheckedChangeListener(fl.new FilterCheckListener(item));
                    fl.addView(childView);
                }
                filterLayouts.add(fl);
                bound = true;
            }
            return bound;
        }
    };

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_filter_reset){
            for(SelectFilterLayout fl:filterLayouts){
                if(fl.getChildCount()>0){
                    for(int i = 0;i<fl.getChildCount();i++){
                        CheckBox cb = (CheckBox) fl.getChildAt(i);
                        // Unchecking a drawn box fires its FilterCheckListener, so the layout sees
                        // the change.
                        cb.setChecked(false);
                    }
                }
            }
            // groups not drawn yet have no check boxes: their items are cleared as well
            for (Map<String, Object> map : dataList) {
                for (SelectFilterBean.FilterItemBean item : ((SelectFilterBean) map.get(itemKeys[1])).getValue()) {
                    item.setSelected(false);
                }
            }
        }else if(v.getId() == R.id.btn_filter_save){
            // Only items changed on this screen are saved. Save then closes the screen.
            for(SelectFilterLayout fl:filterLayouts){
                List<SelectFilterBean.FilterItemBean> items = fl.selectedItems;
                for (SelectFilterBean.FilterItemBean item : items) {
                    item.save();
                }
            }
            // so are those of groups never drawn, which only a reset changes
            for (Map<String, Object> map : dataList) {
                for (SelectFilterBean.FilterItemBean item : ((SelectFilterBean) map.get(itemKeys[1])).getValue()) {
                    item.save();
                }
            }
            finish();
        }
    }
}
