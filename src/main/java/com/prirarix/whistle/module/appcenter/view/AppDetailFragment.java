/*
 * Shows the detail page of one app inside AppDetailActivity: createContentView reads the app id
 * from the host intent, finds the views and calls loadAppDetail. On success, loadAppDetail fills
 * the name, rating, icon, description, subscription switch, collect button, popularity, developer
 * and category, then requests the app's recent messages. Some header views are looked up in the
 * activity's layout rather than the fragment's. A broadcast receiver, registered in onCreate and
 * removed in onDestroy, reacts to new messages for this app and to popularity changes. The
 * package-level listeners (subscription switch, open, recent messages) read and write appBean,
 * msgSwitch, syncing and activity directly on this fragment.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.listener.AppCollectClickListener;
import com.prirarix.whistle.common.manager.NativeAppManager;
import com.prirarix.whistle.common.utils.Constants;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.baselib.widget.SettingSwitch;

public final class AppDetailFragment extends BaseFragment {
    /**
     * Replaced in createContentView by the host intent's "app_id" extra before any request or
     * broadcast check uses it.
     */
    private String appId = "XF0001";
    private TextView appNameView;
    private ImageView appIcon;
    private View subPanel;
    private RatingBar ratingBar;
    private View recentMsgButton;
    private TextView introView;
    private ImageView addServiceButton;
    private TextView openButton;
    /**
     * Created on the first successful load and reused on later reloads, so the open button keeps a
     * single listener instance.
     */
    private View.OnClickListener openClickListener;
    private TextView hotView;
    private TextView styleView;
    private TextView authorView;
    /**
     * Shared with SubscriptionSwitchListener and the other package-level listeners, which read and
     * update these fields directly.
     */
    NativeAppManager nativeAppManager;
    View recentMsgPanel;
    SettingSwitch msgSwitch;
    AppBean appBean;
    AppDetailActivity activity;
    /**
     * Handles two actions: a new message whose app id matches this page reveals the recent-message
     * panel, and a popularity change replaces appBean with the broadcast bean and refreshes the
     * popularity text.
     */
    private BroadcastReceiver hotReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirarix.whistle.app_message_received_new".equals(action)) {
                NoticeBean bean = (NoticeBean) intent.getSerializableExtra("data");
                if (appId.equals(bean.getApp_id())) {
                    recentMsgPanel.setVisibility(View.VISIBLE);
                }
            } else if ("com.prirarix.whistle.action_service_hot_changed".equals(action)) {
                AppBean bean = (AppBean) intent.getSerializableExtra("data");
                // A popularity broadcast without a bean leaves the current appBean and text
                // untouched.
                if (bean != null) {
                    appBean = bean;
                    hotView.setText(appBean.getAppPopularity());
                }
            }
        }
    };
    /**
     * Set just before the switch is moved from code, so SubscriptionSwitchListener skips that one
     * change instead of sending a follow request; the listener clears it again.
     */
    boolean syncing = false;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be AppDetailActivity; any other activity throws
        // ClassCastException here.
        this.activity = (AppDetailActivity) activity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nativeAppManager = application.nativeAppManager;
        // Registered once per fragment instance and paired with the unregister call in onDestroy.
        BroadcastUtils.registerReceiver(hotReceiver, "com.prirarix.whistle.app_message_received_new", "com.prirarix.whistle.action_service_hot_changed");
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container) {
        appId = hostActivity.getIntent().getStringExtra("app_id");
        View rootView = inflater.inflate(R.layout.app_detail_fragment_layout, null);
        openButton = (TextView) rootView.findViewById(R.id.app_open_btn);
        introView = (TextView) rootView.findViewById(R.id.app_introduction);
        hotView = (TextView) rootView.findViewById(R.id.app_hot);
        styleView = (TextView) rootView.findViewById(R.id.app_style);
        authorView = (TextView) rootView.findViewById(R.id.app_author);
        addServiceButton = (ImageView) rootView.findViewById(R.id.btn_service_add);

        // These header views belong to the activity's layout, not rootView, so the activity's
        // content must already be inflated when this runs.
        appIcon = (ImageView) activity.findViewById(R.id.app_icon);
        appNameView = (TextView) activity.findViewById(R.id.app_name);
        ratingBar = (RatingBar) activity.findViewById(R.id.app_rating);
        msgSwitch = (SettingSwitch) rootView.findViewById(R.id.btn_msg_switch);
        subPanel = rootView.findViewById(R.id.sub_panel);

        recentMsgButton = rootView.findViewById(R.id.btn_recent_msg);
        recentMsgPanel = rootView.findViewById(R.id.btn_recent_msg_panel);

        // The first load passes false for retainLoading; the flag goes straight to
        // DefaultResponseListener.
        loadAppDetail(false);
        return rootView;
    }

    /**
     * Requests the detail for appId and fills the page on success. The second request argument is
     * "1" when the activity was opened from a system message and "0" otherwise. It can be called
     * again to reload, and each call builds fresh listeners for every button except the open
     * button.
     */
    public final void loadAppDetail(boolean retainLoading) {
        // Puts the activity's loading view into state 1 before the request starts; onFailure moves
        // it to state 2 for statuses it handles itself.
        activity.setLoadingViewState(1);
        DefaultResponseListener responseListener = new DefaultResponseListener(activity.getAnanLoadingView(),
                retainLoading) {
            @Override
            public final void onSuccess(HttpResponse2 response) {
                super.onSuccess(response);
                @SuppressWarnings("unchecked")
                DataObject<AppBean> data = (DataObject<AppBean>) response.data;
                appBean = data.getData();

                // Passes the server's app id back to the activity.
                activity.appId = appBean.getApp_id();

                appNameView.setText(appBean.getApp_name());

                // Rounds the average score up to the next half star: an average of 3.2 gives 6.4,
                // ceil 7.0, so 3.5 stars; 4.0 stays 4.0.
                double rating = Math.ceil(appBean.getScore().getAverage() * 2) / 2;
                ratingBar.setRating((float) rating);

                introView.setText(appBean.getDescribe().trim());

                ImageLoaderUtils.displayImage(appIcon, appBean.getIcon());

                // 校园服务设置默认一直订阅
                if (appBean.getIssubscription() == 2) {
                    msgSwitch.setSwitchChecked(true);
                    msgSwitch.setEnabled(false);
                    subPanel.setVisibility(View.GONE);
                } else {
                    msgSwitch.setSwitchChecked(appBean.isSubscribe());
                    msgSwitch.setEnabled(true);
                    subPanel.setVisibility(View.VISIBLE);
                    // On the first load the listener is attached only after the initial state is
                    // set, so that state does not trigger a follow request.
                    msgSwitch.checkedChangeListener = new SubscriptionSwitchListener(AppDetailFragment.this);
                }

                addServiceButton.setVisibility(View.VISIBLE);
                // The selected state mirrors whether the app is collected; CollectionClickListener
                // updates it after each toggle.
                addServiceButton.setSelected(appBean.isCollection());
                addServiceButton.setOnClickListener(new CollectionClickListener(appBean,
                        hostActivity, nativeAppManager));

                if (openClickListener == null) {
                    openClickListener = new OpenAppClickListener(AppDetailFragment.this, hostActivity, appBean);
                }
                openButton.setOnClickListener(openClickListener);

                hotView.setText(appBean.getAppPopularity());
                authorView.setText(appBean.getDeveloper().getName());
                styleView.setText(Constants.categoryNames.get(appBean.getCategory()));

                // 加载该应用最近的消息
                application.noticeManagerRef.loadMessageListByType(appId, 0, 10, new AppDetailLoadCallback(AppDetailFragment.this));

                recentMsgButton.setOnClickListener(new RecentMessageClickListener(AppDetailFragment.this, appBean));

                // Caches the loaded bean under appId in the notice manager.
                application.noticeManagerRef.saveAppInfo(appId, appBean);
                // A disabled app still has its details drawn, then a confirmation dialog finishes
                // the activity when its button is clicked.
                if (appBean.notCanUse()) {
                    DisplayUtils.confirmAppDisable(activity, appBean.getApp_id(), new ContinuousClickListener() {
                        @Override
                        public final void onContinuousClick(View v) {
                            activity.finish();
                        }
                    });
                }
            }

            @Override
            public final void onFailure(HttpResponse2 response) {
                // The status of the DataObject in response.data decides how the failure is
                // handled.
                DataObject<?> data = (DataObject<?>) response.data;
                int status = data.getStatus();
                // Statuses 408 and 404 use the default failure handling; any other status sets the
                // loading view to state 2 and toasts the server's message.
                if (status == 408 || status == 404) {
                    super.onFailure(response);
                } else {
                    activity.setLoadingViewState(2);
                    ToastUtils.makeText(data.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        };
        WhistleHttpApi.getInstance().getAppDetail(appId, activity.fromSysMsg ? "1" : "0", responseListener);
    }

    @Override
    public final String getTitle(Context context) {
        return context.getString(R.string.app_introduction);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so no broadcasts reach this fragment after it is
        // destroyed.
        BroadcastUtils.unregisterReceiver(hotReceiver);
    }

    /**
     * Collect button for the detail page. After the shared toggle logic runs, it syncs the
     * button's selected state with appBean and toasts the result. On status 60082 it shows the
     * disabled-app dialog, which closes the page; any other failure toasts the server message.
     */
    private final class CollectionClickListener extends AppCollectClickListener {
        public CollectionClickListener(AppBean appBean, Context context, NativeAppManager nativeAppManager) {
            super(appBean, context, nativeAppManager);
        }

        @Override
        public final void updateCollectionState() {
            super.updateCollectionState();
            clickedView.setSelected(appBean.isCollection());
            // Picks the toast text from the state after the toggle: collected shows add_succeed,
            // uncollected shows cancel_succeed.
            int txtId = appBean.isCollection() ? R.string.add_succeed : R.string.cancel_succeed;
            ToastUtils.makeText(context, txtId, Toast.LENGTH_SHORT).show();
        }

        @Override
        public final void onCollectFailed(DataObject<Object> data) {
            super.onCollectFailed(data);
            if (data.getStatus() == 60082) {
                DisplayUtils.confirmAppDisable(activity, appBean.getApp_id(), new ContinuousClickListener() {
                    @Override
                    public final void onContinuousClick(View v) {
                        activity.finish();
                    }
                });
            } else {
                ToastUtils.makeText(data.getMsg(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
