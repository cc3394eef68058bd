/*
 * Lists the current user's classes and opens ClassListActivity for the tapped class, passing the
 * class as JSON together with the caller's start_for mode. loadClasses fetches the classes by the
 * user's identity, records on the application whether the user is a teacher with at least one
 * class, and rebuilds dataList. When start_for is 2 a receiver for the class selection broadcast
 * closes this screen after a member is picked in ClassListActivity; onDestroy unregisters it.
 */
package com.prirarix.whistle.module.contact.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.OrgTreeBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的班级列表，该列表可以关联到班级列表和班级成员列表
 */
public class MyClassListActivity extends SwipeBackActivity
{

    private int[] itemLayout = { R.layout.item_list_fm };
    /**
     * Parallel to itemViewIds: the head key carries the OrgInfoBean for the view binder, and
     * onItemClick carries the row listener.
     */
    private String[] itemKeys = { "head", "name", "onItemClick" };
    private int[] itemViewIds = { R.id.iv_item_head, R.id.tv_item_name,
            R.id.ll_item };
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    private MultiLayoutAdapter adapter;
    private ListView listView;
    private List<OrgInfoBean> orgList;
    /**
     * Created and registered only in picking mode, which is why onDestroy checks it for null.
     */
    private BroadcastReceiver selectUserReceiver;
    /**
     * Forwarded unchanged to ClassListActivity; -1 when absent.
     */
    private int startFor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setIphoneTitle(R.string.whistle_my_class);
        setContentView(R.layout.fragment_list);
   
        startFor = this.getIntent().getIntExtra("start_for", -1);

        // In picking mode any broadcast on the selection action finishes this screen as well.
        if (startFor == 2)
        {
            selectUserReceiver = new BroadcastReceiver()
            {

                @Override
                public void onReceive(Context context, Intent intent)
                {
                    finish();
                }
            };
            BroadcastUtils.registerReceiver(selectUserReceiver, "com.prirarix.whistle.select_user_from_class");
        }

        listView = (ListView) findViewById(R.id.lv_list);
        Map<Integer, String[]> mapItemKeys = new HashMap<Integer, String[]>();
        mapItemKeys.put(itemLayout[0], itemKeys);
        Map<Integer, int[]> mapItemViewIds = new HashMap<Integer, int[]>();
        mapItemViewIds.put(itemLayout[0], itemViewIds);
        adapter = new MultiLayoutAdapter(this, dataList, itemLayout,
                mapItemKeys, mapItemViewIds, ImageLoaderUtils.defaultOptions);
        
        adapter.viewBinder = new MultiLayoutAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(View view, Object data, Object tag)
            {
                final int id = view.getId();
                // The head view is set from the class object; every other view id returns false.
                if (id == R.id.iv_item_head && data instanceof OrgInfoBean)
                {
                    CustomHeadView customHeadView = (CustomHeadView) view;
                    customHeadView.setOrg((OrgInfoBean) data);
                    return true;
                }
                else
                {
                    return false;
                }
            }
        };
        
        listView.setAdapter(adapter);
        loadClasses();
        setLoadingViewListener(new WhistleLoadingView.ActionListener()
        {
            @Override
            public void onEmptyClick(View v)
            {

            }
            
            @Override
            public void onRetryClick()
            {
                loadClasses();
            }
        });
    }
    
    private void loadClasses()
    {
        // Without network the request is skipped; the retry button calls this method again.
        if(!WhistleUtils.checkNetwork(MyClassListActivity.this, getAnanLoadingView()))
        {
            return;
        }
        
        setLoadingViewState(1); // 加载中
        WhistleHttpApi.getInstance().getClassInfo(application.getCurrentUser().getIdentity(),
                new HttpCallback()
                {
                    @Override
                    public void onResponse(HttpResponse2 httpResponse)
                    {
                        DataObject dataObject = (DataObject<OrgTreeBean>) httpResponse.data;
                        // A business failure shows the failed state and keeps the old rows.
                        if (!dataObject.isOk())
                        {
                            setLoadingViewState(2); // 加载失败
                            return;
                        }
                        // A null payload is treated like an empty class list.
                        orgList = dataObject.getData() == null ? null
                                : ((OrgTreeBean) dataObject.getData()).getOrg();
                        boolean isTeacher = application.getCurrentUser()
                                .isTeacher();
                        // Class authorization is set before the empty check, so it becomes false
                        // whenever the list is empty or the user is not a teacher.
                        application
                                .setClassAuth(isTeacher && orgList != null
                                        && orgList.size() > 0);
                        if (orgList == null || orgList.size() <= 0)
                        {
                            setLoadingViewState(0); // 无数据
                            return;
                        }
                        dismissLoadingView();
                        // Rows are rebuilt from scratch, one per class, in server order.
                        dataList.clear();
                        for (OrgInfoBean org : orgList)
                        {
                            Map<String, Object> item = new HashMap<String, Object>();
                            item.put(itemKeys[0], org);
                            item.put(itemKeys[1], org.getName());
                            item.put(itemKeys[2], new ClassEntryClickListener(
                                    MyClassListActivity.this, org));
                            dataList.add(item);
                        }
                        adapter.notifyDataSetChanged();
                    }
    
                });
    }

    @Override
    protected View createLeftView()
    {
        return generateDefaultLeftView();
    }

    @Override
    protected void onDestroy()
    {
        if (selectUserReceiver != null)
            BroadcastUtils.unregisterReceiver(selectUserReceiver);
        super.onDestroy();
    }

    /**
     * Row click listener bound to one class, holding the context used to start the next screen.
     */
    private final class ClassEntryClickListener implements View.OnClickListener
    {

        private OrgInfoBean orgInfo;
        private Context context;

        public ClassEntryClickListener(Context context, OrgInfoBean orgInfo)
        {
            super();
            this.context = context;
            this.orgInfo = orgInfo;
        }

        @Override
        public void onClick(View v)
        {
            // The Intent targets the outer activity while context.startActivity launches it; both
            // are this activity, as passed at construction.
            Intent intent = new Intent(MyClassListActivity.this, ClassListActivity.class);
            // Passing startFor keeps picking mode across the two screens.
            intent.putExtra("start_for",startFor);
            intent.putExtra( "classInfo",WhistleUtils.gson.toJson(orgInfo));
            context.startActivity(intent);
        }
    }
}
