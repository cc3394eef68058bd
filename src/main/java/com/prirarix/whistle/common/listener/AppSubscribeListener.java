/*
 * A click toggles a subscription. It checks the network, shows a loading dialog that cannot be
 * cancelled and asks NativeAppManager to follow or unfollow, based on the bean's current flag.
 * When the reply arrives, the dialog is dismissed. Then the code records the new state, opens the
 * app-disabled confirmation for status 60082, or shows the server's message. The two constructors
 * differ only in whether an adapter is kept for refreshing.
 */
package com.prirarix.whistle.common.listener;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.manager.NativeAppManager;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.whistle.module.appcenter.view.AppSearchFragment;

import java.util.Map;

/**
 * Subscribe button of a subscription-account row: follows or unfollows the account, then marks
 * the button and the row's subscribed flag (keys[4] in the row map) with the new state.
 */
public final class AppSubscribeListener extends ContinuousClickListener {
    private final Context context;
    private final AppBean appBean;
    private final NativeAppManager appManager;
    private final Map<String, Object> extras;
    private final String[] keys;
    /**
     * This is null unless the list-row constructor set it. When it is null, the change is not
     * pushed to any adapter.
     */
    private MultiLayoutAdapter adapter;

    /**
     * For a search result row; the search fragment rebinds its rows itself.
     */
    public AppSubscribeListener(Context context, AppBean appBean, NativeAppManager appManager, AppSearchFragment fragment,
                                Map<String, Object> extras, String[] keys) {
        this.context = context;
        this.appBean = appBean;
        this.appManager = appManager;
        this.extras = extras;
        this.keys = keys;
    }

    /**
     * For a row of the subscription list, whose adapter is told of the change.
     */
    public AppSubscribeListener(Context context, AppBean appBean, NativeAppManager appManager, FanrRefreshListView listView,
                                Map<String, Object> extras, String[] keys, MultiLayoutAdapter adapter) {
        this(context, appBean, appManager, (AppSearchFragment) null, extras, keys);
        this.adapter = adapter;
    }

    @Override
    public void onContinuousClick(final View v) {
        if (!WhistleUtils.checkNetworkWithToast(context)) {
            return;
        }
        final Dialog loadingDialog = WhistleUtils.showLoadingDialog(context, "", false);
        // The target state is the opposite of the bean's current one: a subscribed account is
        // unfollowed and an unsubscribed one is followed.
        final boolean follow = !appBean.isSubscribe();
        appManager.setFollowApp(appBean, follow, new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 r) {
                // The dialog is dismissed before the reply is examined, so it closes on success
                // and on every failure branch.
                loadingDialog.dismiss();
                DataObject result = (DataObject) r.data;
                if (result.isOk()) {
                    // The bean, the button's selected look and the row map are all updated, so a
                    // rebind from extras shows the same state as the bean. keys must hold at least
                    // five entries for keys[4].
                    appBean.setIssubscription(follow);
                    v.setSelected(follow);
                    extras.put(keys[4], follow);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    ToastUtils.show(follow ? "订阅成功" : "已取消订阅");
                } else if (result.getStatus() == 60082) {
                    DisplayUtils.confirmAppDisable(context, appBean.getApp_id(), null);
                } else {
                    ToastUtils.makeText(String.format(context.getString(R.string.operation_failed_with_reason), result.getMsg()),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
