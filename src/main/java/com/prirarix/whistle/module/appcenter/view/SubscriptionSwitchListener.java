/*
 * Sends a follow or unfollow request when the user flips the detail page's subscription switch,
 * and puts the switch back to appBean's stored state when the change cannot be applied. The
 * fragment's syncing flag marks changes made from code: the listener clears the flag and returns,
 * so resetting the switch does not start another request. Without a network, the reset is posted
 * to the main handler; after a failed request, it happens in the failure callback.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

/**
 * switch按钮监听器
 */
final class SubscriptionSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final AppDetailFragment fragment;

    SubscriptionSwitchListener(AppDetailFragment f) {
        this.fragment = f;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // 由请求结果同步过来的不需要同步
        if (fragment.syncing) {
            fragment.syncing = false;
        } else {
            if (isChecked) {
                // Counts event 097 when turning the switch on and 096 when turning it off, before
                // the network check.
                StatisticsUtils.onCountEvent(fragment.hostActivity, "097", StatisticsUtils.buildAppParams(fragment.appBean));
            } else {
                StatisticsUtils.onCountEvent(fragment.hostActivity, "096", StatisticsUtils.buildAppParams(fragment.appBean));
            }
            // 无网络
            if (!WhistleUtils.checkNetworkWithToast((Context) fragment.hostActivity)) {
                // The flag is set before the posted reset, so the change that reset causes is
                // skipped.
                fragment.syncing = true;
                fragment.application.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.msgSwitch.setSwitchChecked(fragment.appBean.isSubscribe());
                    }
                });
            } else {
                fragment.setLoadingProgress(1);
                DefaultResponseListener responseListener = new DefaultResponseListener(fragment.loadingView) {
                    @Override
                    public final void onSuccess(HttpResponse2 response) {
                        // appBean still holds the old state here, so the new state is its
                        // negation, the same value that was sent to setFollowApp.
                        final boolean subscribe = !fragment.appBean.isSubscribe();
                        fragment.appBean.setIssubscription(subscribe);
                        super.onSuccess(response);
                    }

                    @Override
                    public final void onFailure(HttpResponse2 response) {
                        // Set before showContent and the failure handling. Status 60082 opens the
                        // disabled-app dialog, which closes the activity, instead of the default
                        // handling.
                        this.hideLoadingOnError = true;
                        fragment.showContent();
                        DataObject<?> data = (DataObject<?>) response.data;
                        if (data.getStatus() == 60082) {
                            DisplayUtils.confirmAppDisable(fragment.activity, fragment.appBean.getApp_id(), new ContinuousClickListener() {
                                @Override
                                public final void onContinuousClick(View v) {
                                    fragment.activity.finish();
                                }
                            });
                        } else {
                            super.onFailure(response);
                        }
                        // Puts the switch back to the unchanged appBean state, with the flag set
                        // so that reset is ignored.
                        fragment.syncing = true;
                        fragment.msgSwitch.setSwitchChecked(fragment.appBean.isSubscribe());
                    }
                };
                // Requests the opposite of the stored subscription state.
                this.fragment.nativeAppManager.setFollowApp(fragment.appBean, !fragment.appBean.isSubscribe(),
                        responseListener);
            }
        }
    }
}
