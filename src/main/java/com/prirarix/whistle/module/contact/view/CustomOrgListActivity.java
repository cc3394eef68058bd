/*
 * Lists the user's custom groups, opens a group's detail on tap, and starts group creation from
 * the title bar button or the empty view. loadGroups fetches the list, reverses it in place and
 * rebuilds dataList, and groups keeps that same reversed list for later lookups. Creation is
 * started with a default name from defaultOrgName that avoids names already in groups.
 * onActivityResult reacts to result codes from the detail and creation screens by reloading or by
 * removing one group locally.
 */
package com.prirarix.whistle.module.contact.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.CustomOrgListBean;
import com.prirarix.whistle.common.entity.CustomOrgListBean.GroupInfo;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义机构列表
 */
public class CustomOrgListActivity extends SwipeBackActivity
{

    private ListView listView;
    private View createButton;
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    /**
     * The only row layout, also the key for itemKeys and itemViewIds in the adapter maps.
     */
    private int[] itemLayout = { R.layout.item_list_fm };
    private String[] itemKeys = { "name", "onItemClick", "groupId", "head" };
    /**
     * Parallel to itemKeys; onItemClick and groupId both target the row container, and groupId is
     * also the key onActivityResult searches.
     */
    private int[] itemViewIds = { R.id.tv_item_name, R.id.ll_item,
            R.id.ll_item, R.id.iv_item_head };
    private MultiLayoutAdapter adapter = null;
    /**
     * Last loaded groups in displayed order; null until the first success, which defaultOrgName
     * treats as no names taken.
     */
    private List<GroupInfo> groups;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list);
        setIphoneTitle(R.string.custom_org);
        // The empty view invites creating a group, and its click runs the same create action.
        actLoadingView.setEmptyIcon(R.drawable.icon_custom_org_empty);
        actLoadingView.setEmptyTitle(R.string.custom_group_list_empty_hint);
        actLoadingView.setEmptyMessage(R.string.add_now);

        listView = (ListView) findViewById(R.id.lv_list);
        Map<Integer, String[]> mapItemKeys = new HashMap<Integer, String[]>();
        mapItemKeys.put(itemLayout[0], itemKeys);
        Map<Integer, int[]> mapItemViewIds = new HashMap<Integer, int[]>();
        mapItemViewIds.put(itemLayout[0], itemViewIds);
        adapter = new MultiLayoutAdapter(this, dataList, itemLayout, mapItemKeys, mapItemViewIds, ImageLoaderUtils.defaultOptions);
        // Only the head view is bound by hand, from the GroupInfo stored under "head".
        adapter.viewBinder = new MultiLayoutAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(View view, Object data, Object tag)
            {
                int id = view.getId();
                if (id == R.id.iv_item_head && data instanceof GroupInfo)
                {
                    CustomHeadView iv = (CustomHeadView) view;
                    iv.setGroupInfo((GroupInfo) data);
                    return true;
                }
                return false;
            }
        };
        listView.setAdapter(adapter);
        
        // The first load is skipped when the quiet network check fails; the retry button calls
        // loadGroups without that check.
        if (WhistleUtils.checkNetworkQuietly(CustomOrgListActivity.this, getAnanLoadingView())) {
            loadGroups();
        }
        setLoadingViewListener(new WhistleLoadingView.ActionListener()
        {
            @Override
            public void onEmptyClick(View v)
            {
                // Reuses the create listener; because v is not createButton, only this empty-view
                // statistics event is counted.
                createClickListener.onClick(v);
                StatisticsUtils.onCountEvent(CustomOrgListActivity.this, "038",
                        StatisticsUtils.buildDomainParams());
            }

            @Override
            public void onRetryClick()
            {
                loadGroups();
            }
        });
    }

    private void loadGroups()
    {
        setLoadingViewState(1); // 加载中
        // Only onSuccess is overridden here; the base listener is given actLoadingView.
        DefaultResponseListener responseListener = new DefaultResponseListener(
                actLoadingView)
        {
            @Override
            public void onSuccess(HttpResponse2 httpResponse)
            {
                DataObject dataObject = (DataObject) httpResponse.data;
                CustomOrgListBean customGroupList = (CustomOrgListBean) dataObject
                        .getData();
                // getGroup_info is stored directly, so the reverse below changes groups as well.
                groups = customGroupList.getGroup_info();
                if (groups == null || groups.size() == 0)
                {
                    setLoadingViewState(0); // 无数据
                    return;
                }
                dismissLoadingView();
                if (dataList.size() > 0)
                    dataList.clear();
                // Rows are shown in the reverse of the server order.
                Collections.reverse(groups);
                for (final GroupInfo groupInfo : groups)
                {
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put(itemKeys[0], groupInfo.getGroup_name());
                    item.put(itemKeys[1], new ContinuousClickListener(1000)
                    {

                        @Override
                        public void onContinuousClick(View v)
                        {
                            Intent intent = new Intent(
                                    CustomOrgListActivity.this,
                                    NoticeGroupDetailActivity.class);
                            // The detail screen receives the group as JSON with request code 100;
                            // its result code decides what onActivityResult does.
                            intent.putExtra("notice_group_json", WhistleUtils.gson.toJson(groupInfo));
                            startActivityForResult(intent, 100);
                        }
                    });
                    item.put(itemKeys[2], groupInfo.getGroup_id());
                    item.put(itemKeys[3], groupInfo);
                    dataList.add(item);
                }
                adapter.notifyDataSetChanged();
            }
        };
        WhistleHttpApi.getInstance().getCustomGroupList(responseListener);
    }

    /**
     * 右侧“创建”按钮
     */
    @Override
    protected View createRightView()
    {
        createButton = generateTextRightView(R.string.create);
        createButton.setOnClickListener(createClickListener);
        return createButton;
    }

    /* 创建按钮的监听事件 */
    View.OnClickListener createClickListener = new ContinuousClickListener(1000)
    {
        @Override
        public void onContinuousClick(View v)
        {
            // Opens user selection in mode 2 with a proposed default name and request code 1; both
            // the title bar button and the empty view use this listener.
            Intent intent = new Intent(CustomOrgListActivity.this,
                    SelectUserActivity.class);
            intent.putExtra("JUMP_TO_SELECT_USER", 2);
            intent.putExtra("defaultOrgName", defaultOrgName());
            startActivityForResult(intent, 1);
            // Statistics are counted here only for the title bar button; the empty view counts its
            // own event.
            if (v == createButton)
            {
                StatisticsUtils.onCountEvent(CustomOrgListActivity.this, "037",
                        StatisticsUtils.buildDomainParams());
            }
        }
    };

    /**
     * Returns the default prefix followed by the smallest i from 1 not already used as a group
     * name; for example names prefix+"1" and prefix+"2" give prefix+"3", while a lone prefix+"5"
     * still gives prefix+"1".
     */
    protected final String defaultOrgName()
    {
        // Before any successful load the first number is used.
        if (groups == null)
        {
            return getString(R.string.default_custom_org_name) + "1";
        }
        else
        {
            List<String> list = new ArrayList<String>();
            for (GroupInfo groupInfo : groups)
            {
                list.add(groupInfo.getGroup_name());
            }
            String nameStr = getString(R.string.default_custom_org_name);
            boolean flag;
            int i = 1;
            // Repeats while prefix+i is taken; the list of names is finite, so the loop ends.
            do
            {
                flag = false;
                if (list.contains(nameStr + i))
                {
                    flag = true;
                }
                else
                {
                    flag = false;
                }
                if (flag)
                {
                    i++;
                }
            } while (flag);

            return nameStr + i;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Branches on resultCode regardless of request code: 10 and 12 reload, 11 removes one
        // group locally.
        switch (resultCode)
        {
        case 10:
        case 12:
            loadGroups();
            break;
        // 删除分组
        case 11:
            // Code 11 expects data with extras holding "groupId".
            Bundle bundle = data.getExtras();
            String groupId = bundle.getString("groupId");
            int pos = -1;
            for (int i = 0; i < dataList.size(); i++)
            {
                // Matches the groupId stored in each row and stops at the first match.
                if (dataList.get(i).get("groupId").equals(groupId))
                {
                    pos = i;
                    break;
                }
            }
            if (pos != -1)
            {
                dataList.remove(pos);
                adapter.notifyDataSetChanged();
                // Removing the last row switches to the empty view.
                if(dataList.size()==0)
                    setLoadingViewState(0); // 无数据
            }
            GroupInfo temp = null;
            // The group is also dropped from groups so defaultOrgName can reuse its name; this
            // expects groups to have been loaded.
            for (GroupInfo group : groups)
            {
                if (group.getGroup_id().equals(groupId))
                {
                    temp = group;
                    break;
                }
            }
            if (temp != null)
                groups.remove(temp);
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected View createLeftView()
    {
        return generateDefaultLeftView();
    }
}
