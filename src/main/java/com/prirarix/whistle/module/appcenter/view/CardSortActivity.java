/*
 * Lets the user reorder the cards passed in under the list_bundle extra by dragging rows, then
 * saves that order. The apps list serves both as the adapter's data and as the data that is
 * posted, and dragCallback keeps it in step with the visible rows. HeaderFooterAdapter puts a hint
 * row, built in code, at adapter position 0, so each adapter position is one ahead of its list
 * index. Saving turns the order into descending sort values and posts them as JSON. On success it
 * sends the sort-edit broadcast that CardManageFragment reloads on, then closes.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.ObjectTypeToken12;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.recycler.ItemDragCallback.OnItemMoveListener;
import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;
import com.prirarix.whistle.common.utils.adapter.base.BaseRecyclerAdapter;
import com.prirarix.whistle.common.utils.adapter.wrapper.HeaderFooterAdapter;
import com.prirarix.whistle.common.utils.recycler.drag.ItemDragHelper;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CardSortActivity extends IphoneTitleBarActivity {

    private RecyclerView recyclerView;
    private BaseRecyclerAdapter adapter;
    private HeaderFooterAdapter dragAdapter;
    private View saveButton;
    private List<AppBean> apps = new ArrayList<AppBean>();
    private OnItemMoveListener dragCallback = new OnItemMoveListener() {
        @Override
        public final boolean onItemMove(int i, int i2) {
            if (i2 == 0) {
                return true;
            }
            if (apps == null) {
                return false;
            }
            AppBean bean = (AppBean) apps.get(i - 1);
            apps.remove(bean);
            apps.add(i2 - 1, bean);
            dragAdapter.notifyItemMoved(i, i2);
            return true;
        }
    };
    ItemDragHelper touchHelper;

    /**
     * Gson writes each entry as an app_id and a sort value given as a string.
     */
    class SortBean implements Serializable {
        private String app_id;
        private String sort;

        public void setApp_id(String str) {
            this.app_id = str;
        }

        public void setSort(String str) {
            this.sort = str;
        }
    }

    @Override
    protected int getAnimType() {
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_sort_layout);
        setIphoneTitle("排序");
        this.recyclerView = (RecyclerView)findViewById(R.id.rv_card_drag);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.touchHelper = new ItemDragHelper(this.dragCallback);
        this.touchHelper.attachToRecyclerView(this.recyclerView);
        this.adapter = new BaseRecyclerAdapter<AppBean>(this, R.layout.item_card_sort_drag_view, this.apps) {
            @Override
            protected final void convert(final ItemViewHolder holder, AppBean appBean, int i) {
                // Every card row can be dragged.
                holder.canMove = true;
                holder.setImageUrl(R.id.card_icon, appBean.getIcon());
                holder.setText(R.id.card_name, appBean.getApp_name());
                // A drag starts as soon as the handle is pressed.
                holder.getView(R.id.btn_drag_three).setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public final boolean onTouch(View view, MotionEvent motionEvent) {
                        // Returning false keeps the touch going to the normal handlers.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            touchHelper.startDrag(holder);
                        }
                        return false;
                    }
                });
            }
        };
        this.dragAdapter = new HeaderFooterAdapter(this.adapter);
        HeaderFooterAdapter headerFooterAdapter = this.dragAdapter;
        // The hint header is built in code; -1, -2, orientation 1 and background -1 are
        // MATCH_PARENT, WRAP_CONTENT, VERTICAL and white.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        linearLayout.setOrientation(1);
        linearLayout.setBackgroundColor(-1);
        TextView textView = new TextView(this);
        textView.setLayoutParams(new LinearLayout.LayoutParams(-1, UiUtils.dpToPx(this, 24.0f)));
        // Unit 1 is dip, and gravity 16 below is CENTER_VERTICAL.
        textView.setTextSize(1, 12.0f);
        textView.setPadding(UiUtils.dpToPx(this, 16.0f), 0, 0, 0);
        textView.setGravity(16);
        textView.setTextColor(-7829368);
        textView.setBackgroundColor(-1);
        textView.setIncludeFontPadding(false);
        textView.setText("长按排序图标,拖拽可调整顺序");
        View view = new View(this);
        // A one-pixel divider under the hint text.
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
        view.setBackgroundColor(-2302756);
        linearLayout.addView(textView);
        linearLayout.addView(view);
        headerFooterAdapter.addHeaderView(linearLayout);
        this.recyclerView.setAdapter(this.dragAdapter);
        // The launching intent must carry a list_bundle extra holding a Serializable list of
        // AppBean under "list"; without it this line throws.
        Bundle bundleExtra = getIntent().getBundleExtra("list_bundle");
        this.apps.addAll((List) bundleExtra.getSerializable("list"));
        this.dragAdapter.notifyDataSetChanged();
    }

    @Override
    protected View createLeftView() {
        return generateTextLeftView("取消");
    }

    @Override
    protected View createRightView() {
        this.saveButton = generateTextRightView("保存");
        this.saveButton.setOnClickListener(new ContinuousClickListener(500) {

            @Override
            public final void onContinuousClick(View view) {
                // Earlier rows get larger sort values. With 3 cards the values are 30003, 30002
                // and 30001: each stays above 30000 and drops by one per row.
                List arrayList = new ArrayList();
                for (int i = 0; i < apps.size(); i++) {
                    SortBean bean = new SortBean();
                    AppBean appBean = CardSortActivity.this.apps.get(i);
                    bean.setSort("" + (((apps.size() - i) + 30000)));
                    bean.setApp_id(appBean.getApp_id());
                    arrayList.add(bean);
                }
                String toJson = WhistleUtils.gson.toJson(arrayList);
                // The network is checked only after the JSON is built; when offline nothing is
                // sent and the screen stays open.
                if (WhistleUtils.checkNetworkWithToast(CardSortActivity.this)) {
                    DefaultResponseListener defaultResponseListener = new DefaultResponseListener() {
                        @Override
                        public final void onSuccess(HttpResponse2 httpResponse2) {
                            // CardManageFragment's receiver reloads on this action, and the screen
                            // closes only after a successful save.
                            BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_receive_card_sort_edit");
                            finish();
                        }
                    };
                    defaultResponseListener.errorMessage = "排序失败！";
                    WhistleHttpApi instance = WhistleHttpApi.getInstance();
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("data", toJson);
                    Type type = new ObjectTypeToken12().getType();
                    // The JSON is sent in the form field "data" of a POST, and the response is
                    // parsed with the type from ObjectTypeToken12.
                    HttpDispatcher.dispatch(new HttpResponse2(400046, "m=app&a=sortCard", hashMap, defaultResponseListener, type,
                            HttpRequest.HttpMethod.POST));
                }
            }
        });
        return this.saveButton;
    }
}
