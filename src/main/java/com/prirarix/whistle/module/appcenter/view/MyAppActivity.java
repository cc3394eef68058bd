/*
 * Shows the user's favorited apps in a four-column grid with a text header, first filling it from
 * a per-session local cache and then replacing it with the server's favorite list. Reloads come
 * from three triggers: creation, an edit broadcast, and collection changes reported by the shared
 * app manager, which are debounced through a main-looper handler. A successful non-empty response
 * refills the shared list, refreshes the grid, updates the manage button's enabled state and
 * writes the cache back. An empty response closes the screen. The manage button passes the current
 * list to the manage screen as a serializable extra.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.GetAllFavoriteResultBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.listener.AppItemClickListener;
import com.prirarix.whistle.common.manager.LocalAppInfoManager;
import com.prirarix.whistle.common.manager.NativeAppManager;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;
import com.prirarix.whistle.common.utils.adapter.base.BaseRecyclerAdapter;
import com.prirarix.whistle.common.utils.adapter.wrapper.HeaderFooterAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyAppActivity extends SwipeBackActivity {
    private final String cacheKey = "service_cache_list";
    /**
     * One list shared by the grid adapter, the manage button's extra and the cache writer; network
     * results refill it in place rather than assigning a new list.
     */
    private List<AppBean> appList;
    private RecyclerView appRecyclerView = null;
    private BaseRecyclerAdapter appAdapter = null;
    private HeaderFooterAdapter headerAdapter = null;
    private NativeAppManager appManager = null;
    private LocalAppInfoManager localAppInfoManager = null;
    private View manageButton;
    private View serviceCenterLink;

    /**
     * Only collection changes lead to a reload here; the follow and app-status callbacks do
     * nothing.
     */
    private NativeAppManager.AppStatusListener appChangeListener = new NativeAppManager.AppStatusListener() {
        @Override
        public void onFollowChanged(AppBean appBean, boolean isFollow) {
        }

        @Override
        public void onCollectionChanged(String type, boolean isCollectionEdit) {
            // 延迟1秒刷新，合并短时间内的多次变化
            if (null != type) {
                // Removing any pending message before posting a new one restarts the one-second
                // window, so changes at 0 s, 0.4 s and 0.8 s end in a single loadAppList at about
                // 1.8 s.
                if (handler.hasMessages(1000)) {
                    handler.removeMessages(1000);
                }
                Message msg = Message.obtain();
                msg.what = 1000;
                handler.sendMessageDelayed(msg, 1000);
            }
        }

        @Override
        public void onAppStatusChanged(String appId, boolean isRefreshApp) {
        }
    };

    /**
     * Bound to the main looper, so the delayed reload and the UI updates it starts run on the UI
     * thread, whatever thread posted the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if ( msg.what ==1000){
                loadAppList();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_service_layout);
        setIphoneTitle("我的应用");
        // Each matching broadcast runs a fresh loadAppList; the receiver stays registered until
        // onDestroy.
        BroadcastUtils.registerReceiver(editReceiver, "com.prirarix.whistle.action_receive_service_manager_edit");
        serviceCenterLink = findViewById(R.id.tv_service_center_link);
        serviceCenterLink.setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                startActivity(new Intent(MyAppActivity.this, AppCenterActivity.class));
                StatisticsUtils.onCountEvent(MyAppActivity.this, "088", StatisticsUtils.buildDomainParams());
            }
        });
        appRecyclerView = (RecyclerView) findViewById(R.id.gv_app_added);
        // Four equal columns laid out vertically and not reversed.
        appRecyclerView.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
        // 初始化本地应用收藏信息
        localAppInfoManager = new LocalAppInfoManager(this);

        //  读取本地应用收藏信息缓存
        try {
            // The cache is keyed by the current session id; if reading it or enabling the manage
            // button throws, the screen falls back to a new empty list.
            appList = localAppInfoManager.getCachedAppInfos(application.getSessionId());
            manageButton.setEnabled(!ListUtils.isEmpty(appList));
        } catch (Exception e) {
            e.printStackTrace();
            appList = new ArrayList<>();
        }

        setLoadingViewListener(new MyAppLoadingViewListener(this));
        // The manager comes from the application object and outlives this screen, so the listener
        // added here is removed again in onDestroy.
        appManager = application.nativeAppManager;
        appManager.addListener(appChangeListener);
        // Each cell shows the icon and name and opens the app through AppItemClickListener; the
        // adapter is built over appList itself.
        appAdapter = new BaseRecyclerAdapter<AppBean>(this, R.layout.item_my_service, appList) {
            @Override
            protected void convert(ItemViewHolder holder, AppBean item, int position) {
                holder.setImageUrl(R.id.app_icon, item.getIcon());
                holder.setText(R.id.app_name, item.getApp_name());
                holder.contentView.setOnClickListener(new AppItemClickListener(MyAppActivity.this, item));
            }
        };
        // The grid adapter is wrapped so a text header can sit above it; later refreshes notify
        // this wrapper, not the inner adapter.
        headerAdapter = new HeaderFooterAdapter(appAdapter);
        TextView textView = new TextView(this);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textView.setPadding(UiUtils.dpToPx(this, 16), UiUtils.dpToPx(this, 12), UiUtils.dpToPx(this, 16), 0);
        textView.setTextColor(Color.GRAY);
        textView.setBackgroundColor(Color.WHITE);
        textView.setIncludeFontPadding(false);
        textView.setText("首页默认显示前11个");
        headerAdapter.addHeaderView(textView);
        appRecyclerView.setAdapter(headerAdapter);
        // The cached entries are already in the adapter when this first network load starts.
        loadAppList();
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    @Override
    protected View createRightView() {
        // Created with the title bar; its enabled state follows whether appList is empty, both
        // here and after each successful load.
        manageButton = generateTextRightView("管理");
        manageButton.setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                Intent intent = new Intent(MyAppActivity.this, AppManageActivity.class);
                Bundle bundle = new Bundle();
                // The list goes under "service_list" inside a bundle stored as
                // "list_service_bundle"; the cast requires the list's runtime class to be
                // serializable.
                bundle.putSerializable("service_list", (Serializable) appList);
                intent.putExtra("list_service_bundle", bundle);
                startActivity(intent);
                StatisticsUtils.onCountEvent(MyAppActivity.this, "087", StatisticsUtils.buildDomainParams());
            }


        });
        manageButton.setEnabled(!ListUtils.isEmpty(appList));
        return manageButton;
    }

    void loadAppList() {
        // With no network, a grid that already has entries is left as it is, and only an empty
        // list moves the loading view to state 4.
        if (!WhistleUtils.checkNetworkWithToast((Context) this)) {
            // 加载失败，如果已有列表，则不处理
            if (ListUtils.isEmpty(appList)) {
                setLoadingViewState(4);
            }
        } else {
            setLoadingViewState(1);
            //从网络读取收藏信息
            WhistleHttpApi.getInstance().getFavoriteList(10000, new DefaultResponseListener(actLoadingView) {
                @Override
                public void onSuccess(HttpResponse2 resp) {
                    DataObject ret = (DataObject) resp.data;
                    // A response that is not ok skips the refresh and goes straight to the default
                    // success handling.
                    if (ret.isOk()) {
                        GetAllFavoriteResultBean myServiceInfo = (GetAllFavoriteResultBean) ret.getData();
                        List<AppBean> newList = new ArrayList<AppBean>();

                        newList.addAll(myServiceInfo.getCollection().getList_data());
                        // An empty favorite list closes the screen and returns before
                        // super.onSuccess runs. Otherwise the list is refilled in place, the
                        // wrapper is notified, the button is enabled and the new list is cached
                        // under the session id.
                        if (ListUtils.isEmpty(newList)) {
                            MyAppActivity.this.finish();
                            return;
                        } else {
                            appList.clear();
                            appList.addAll(newList);
                            headerAdapter.notifyDataSetChanged();
                            manageButton.setEnabled(!ListUtils.isEmpty(appList));
                            localAppInfoManager.saveAppInfos(application.getSessionId(), appList);
                        }
                    }
                    super.onSuccess(resp);
                }
                @Override
                public void onFailure(HttpResponse2 resp) {
                    // Shows the server's message from the response payload, then runs the default
                    // failure handling.
                    ToastUtils.show(((DataObject) resp.data).getMsg());
                    super.onFailure(resp);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    private BroadcastReceiver editReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirarix.whistle.action_receive_service_manager_edit".equals(action)) {
                loadAppList();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appManager.removeListener(appChangeListener);
        BroadcastUtils.unregisterReceiver(editReceiver);
    }

}
