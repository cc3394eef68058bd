/*
 * Lets the user edit the ordered list of added apps in a four-column grid: a tap removes an app, a
 * long press drags it, and Save posts the result. appList is the one shared model. It is filled
 * either from the serialized list in the launching intent or from the favorites request, changed
 * in place by the click and drag callbacks, and read when saving. deletedIds collects the id of
 * each removed app, so the save request can send both the new order and the removals. A text
 * header sits at adapter position 0 in front of the apps, so each adapter position is one more
 * than the matching appList index.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.GetAllFavoriteResultBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.http.ObjectTypeToken12;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;
import com.prirarix.whistle.common.utils.adapter.base.BaseRecyclerAdapter;
import com.prirarix.whistle.common.utils.adapter.wrapper.HeaderFooterAdapter;
import com.prirarix.whistle.common.utils.recycler.ItemDragCallback;
import com.prirarix.whistle.common.utils.recycler.drag.ItemDragHelper;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManageActivity extends IphoneTitleBarActivity {

    private RecyclerView recyclerView;
    private BaseRecyclerAdapter dragAdapter;
    private ItemDragHelper dragHelper;

    private View rightView;
    /**
     * Backs dragAdapter and is changed only in place; its order at save time is the order that
     * gets posted.
     */
    List<AppBean> appList = new ArrayList<AppBean>();
    /**
     * Ids of apps tapped away since the screen opened, in removal order; sent as the del parameter
     * on save.
     */
    List<String> deletedIds = new ArrayList<String>();

    @Override
    protected int getAnimType() {
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_manage_layout);
        setIphoneTitle("管理");

        recyclerView = (RecyclerView) findViewById(R.id.rv_service_drag);
        // Four columns per row; the header is one more item in the same grid, at position 0.
        recyclerView.setLayoutManager(new GridLayoutManager(AppManageActivity.this, 4, GridLayoutManager.VERTICAL,
                false));
        // 拖拽事件监听
        dragHelper = new ItemDragHelper(dragListener);
        dragHelper.callback.longPressDragEnabled = true;// 设置启动长按拖动
        dragHelper.attachToRecyclerView(recyclerView);

        // Binds each AppBean to an icon and a name; canMove marks every app cell as draggable.
        dragAdapter = new BaseRecyclerAdapter<AppBean>(this, R.layout.item_service_manage_drag_view, appList) {
            @Override
            protected void convert(ItemViewHolder holder, final AppBean item, int position) {
                holder.canMove = true;
                holder.setImageUrl(R.id.app_icon, item.getIcon());
                holder.setText(R.id.app_name, item.getApp_name());
                // A tap removes the app, throttled to one click per 500 ms.
                holder.contentView.setOnClickListener(new ContinuousClickListener(500) {
                    @Override
                    public void onContinuousClick(View v) {
                        // The bean is looked up again by id instead of using the bound position,
                        // which later removals and drags can make stale; if no app with that id
                        // remains, the tap does nothing.
                        AppBean bean = findAppById(appList, item.getApp_id());
                        if (bean != null) {
                            appList.remove(bean);
                            // This is the header-wrapping adapter, which is assigned later in
                            // onCreate but before any tap can happen.
                            adapter.notifyDataSetChanged();
                            deletedIds.add(bean.getApp_id());
                        }
                    }
                });
            }
        };

        // Wraps the app adapter so the hint text below takes position 0; this shifts every app by
        // one, and dragListener corrects for that shift.
        adapter = new HeaderFooterAdapter(dragAdapter);

        TextView header = new TextView(this);
        header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        header.setPadding(UiUtils.dpToPx(this, 16f), UiUtils.dpToPx(this, 12f),
                UiUtils.dpToPx(this, 16f), UiUtils.dpToPx(this, 10f));
        header.setTextColor(Color.GRAY);
        header.setBackgroundColor(Color.WHITE);
        header.setIncludeFontPadding(false);
        header.setText("点击取消已添加的应用，按住拖拽调整排序，首页默认显示前11个");
        adapter.addHeaderView(header);

        recyclerView.setAdapter(adapter);

        // With a bundle, the passed list is shown at once and no request is made; without one, the
        // list is fetched from the server.
        Bundle bundle = getIntent().getBundleExtra("list_service_bundle");
        if (bundle != null) {
            appList.addAll((List<AppBean>) bundle.getSerializable("service_list"));
            adapter.notifyDataSetChanged();
        } else {
            loadAppList();
        }

        setLoadingViewListener(new WhistleLoadingView.ActionListener() {
            @Override
            public void onEmptyClick(View v) {

            }

            @Override
            public void onRetryClick() {
                // Retry refetches only when checkNetworkWithToast reports a network.
                if (WhistleUtils.checkNetworkWithToast((Context) AppManageActivity.this)) {
                    loadAppList();
                }
            }
        });
    }

    HeaderFooterAdapter adapter;

    @Override
    protected View createLeftView() {
        return generateTextLeftView("取消");
    }

    @Override
    protected View createRightView() {
        rightView = generateTextRightView("保存");
        rightView.setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                if (!WhistleUtils.checkNetworkWithToast((Context) AppManageActivity.this)) {
                    return;
                }
                setLoadingViewState(1);

                WhistleHttpApi api = WhistleHttpApi.getInstance();
                // Sort values count down from the list size, so the first app gets the largest
                // value. With three apps, the values are "3", "2", "1" in display order, stored as
                // strings.
                List<SortBean> list = new ArrayList<SortBean>();
                for (int i = 0; i < appList.size(); i++) {
                    SortBean bean = new SortBean();
                    AppBean appBean = appList.get(i);
                    bean.setSort((appList.size() - i) + "");
                    bean.setApp_id(appBean.getApp_id());
                    list.add(bean);
                    System.out.println(appBean.getApp_id());
                }
                // Gson turns each SortBean into an object with app_id and sort fields, giving a
                // JSON array in display order.
                String data = WhistleUtils.gson.toJson(list);
                // del is sent even with no deletions, as an array holding one object with an empty
                // app_id array.
                String del = buildDelJson(deletedIds);

                DefaultResponseListener listener = new DefaultResponseListener(actLoadingView) {
                    @Override
                    public void onSuccess(HttpResponse2 response) {
                        // On success, a broadcast announces the edit before the screen closes.
                        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_receive_service_manager_edit");
                        finish();
                        super.onSuccess(response);
                    }

                    @Override
                    public void onFailure(HttpResponse2 response) {
                        // On failure, the server message is toasted and the screen stays open with
                        // its edits.
                        ToastUtils.show(((DataObject) response.data).getMsg());
                        super.onFailure(response);
                    }
                };
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("data", data);
                params.put("del", del);
                Type type = new ObjectTypeToken12().getType();
                // The save is a POST to "m=app&a=sortApp"; the listener closes the screen on
                // success.
                HttpDispatcher.dispatch(new HttpResponse2(400041, "m=app&a=sortApp", params, listener, type,
                        HttpRequest.HttpMethod.POST));
            }
        });
        return rightView;
    }

    /**
     * Fetches the favorite apps and, when the result is non-empty, replaces appList's contents
     * with them.
     */
    private void loadAppList() {
        WhistleHttpApi.getInstance().getFavoriteList(10000, new DefaultResponseListener(actLoadingView) {
            @Override
            public void onSuccess(HttpResponse2 response2) {
                DataObject dataObject = (DataObject) response2.data;
                // When isOk is false, appList is left as it is and only super.onSuccess runs.
                if (dataObject.isOk()) {
                    List<AppBean> list = new ArrayList<AppBean>();
                    GetAllFavoriteResultBean data = (GetAllFavoriteResultBean) dataObject
                            .getData();
                    list.addAll(data.getCollection().getList_data());

                    // An empty result sets the loading view to state 0 and returns before
                    // super.onSuccess, leaving appList untouched.
                    if (ListUtils.isEmpty(list)) {
                        actLoadingView.setState(0);
                        return;
                    }

                    // The list is cleared and refilled instead of reassigned, so it stays the same
                    // object that dragAdapter was built with.
                    appList.clear();
                    appList.addAll(list);
                    adapter.notifyDataSetChanged();
                }
                super.onSuccess(response2);
            }

            @Override
            public void onFailure(HttpResponse2 response2) {
                DataObject dataObject = (DataObject) response2.data;
                ToastUtils.show(dataObject.getMsg());
                super.onFailure(response2);
            }
        });
    }

    /**
     * Keeps appList in step with drag moves, turning adapter positions into list indexes by
     * subtracting one for the header.
     */
    private ItemDragCallback.OnItemMoveListener dragListener = new ItemDragCallback.OnItemMoveListener() {
        @Override
        public boolean onItemMove(int from, int target) {
            // 位置0为头部提示，列表下标需减一
            boolean isExchanged = false;
            // A drop onto the header position returns true without moving anything, so no app is
            // inserted at index -1.
            if (target == 0) {
                isExchanged = true;
            } else {
                if (appList != null) {
                    // For example, dragging from adapter position 3 to 1 removes appList item 2,
                    // inserts it at index 0, and tells the adapter of the move from 3 to 1.
                    AppBean item = appList.get(from - 1);
                    appList.remove(item);
                    appList.add(target - 1, item);
                    adapter.notifyItemMoved(from, target);
                    isExchanged = true;
                }
            }
            return isExchanged;
        }
    };

    // 返回列表中最后一个 app_id 相同的应用
    static AppBean findAppById(List<AppBean> list, String appId) {
        // Scans the whole list and overwrites result on each match, which is how the last match
        // wins. It returns null when no id matches. appId must not be null, since equals is called
        // on it.
        AppBean result = null;
        for (AppBean bean : list) {
            if (appId.equals(bean.getApp_id())) {
                result = bean;
            }
        }
        return result;
    }

    /**
     * Builds the del parameter as a one-element JSON array holding an object whose app_id is the
     * array of ids: ids a and b give [{"app_id":["a","b"]}]. If a JSONException is thrown, the
     * string {} is returned instead.
     */
    private static String buildDelJson(List<String> ids) {
        String result = "{}";

        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObj = new JSONObject();
            JSONArray idArray = new JSONArray();
            for (int i = 0; i < ids.size(); i++) {
                idArray.put(i, ids.get(i));
            }
            jsonObj.put("app_id", idArray);
            jsonArray.put(0, jsonObj);
            result = jsonArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Payload item for the save request; Gson writes its two fields under the names app_id and
     * sort. It has only setters, because here it is only written, never read back.
     */
    class SortBean implements Serializable {
        private String app_id;
        private String sort;

        public void setApp_id(String app_id) {
            this.app_id = app_id;
        }

        public void setSort(String sort) {
            this.sort = sort;
        }
    }
}
