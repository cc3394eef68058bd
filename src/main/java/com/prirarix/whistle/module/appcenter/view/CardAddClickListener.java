/*
 * Toggles whether one app is added as a card when its add button in the search list is clicked.
 * The click puts the fragment's loading view into state 1. It then sends a delete or an add
 * request, chosen by the bean's current flag. On success, the bean flag and the matching row's
 * card_add_status value change together, the adapter refreshes and a state-changed broadcast goes
 * out. A failure with status 60082 shows a confirm dialog whose click removes the row from the
 * fragment's list; any other failure goes to the default failure handling.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.view.View;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.DisplayUtils;

import java.util.Map;

/**
 * 添加/删除卡片
 */
final class CardAddClickListener extends ContinuousClickListener {

    /**
     * The fragment whose items, adapter and loadingView this listener reads and changes directly;
     * the fragment's search() creates one instance per row.
     */
    final CardManageSearchFragment fragment;
    /**
     * The app this row shows; its isAddCard flag picks the request and is flipped on success, so
     * repeated clicks on the same listener alternate between delete and add.
     */
    final AppBean bean;

    CardAddClickListener(CardManageSearchFragment fragment, AppBean bean) {
        super(500);
        this.fragment = fragment;
        this.bean = bean;
    }

    @Override
    public void onContinuousClick(View v) {
        fragment.loadingView.setState(1);
        if (bean.isAddCard()) {//已经添加  删除
            WhistleHttpApi.getInstance().delCard(bean.getApp_id(), new DefaultResponseListener
                    (fragment.loadingView) {
                @Override
                public void onSuccess(HttpResponse2 response) {
                    Map<String, Object> removeItem = null;
                    // Rows are matched by the "app_id" key that search() stores next to APP_ID,
                    // and the first match wins; if no row matches, only the bean's flag changes.
                    for (Map<String, Object> item : fragment.items) {
                        if (item.get("app_id").equals(bean.getApp_id())) {
                            removeItem = item;
                            break;
                        }
                    }
                    bean.setIsAddCard(false);
                    if (removeItem != null) {
                        // mapKeys[3] is card_add_status, which CardViewBinder turns into the add
                        // button's selected state, so the row shows the new flag after the adapter
                        // refresh below.
                        removeItem.put(fragment.mapKeys[3], bean.isAddCard());
                    }
                    fragment.adapter.notifyDataSetChanged();
                    // The fragment's own receiver is registered for this action too, so other
                    // listeners and this screen hear of the change.
                    BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_card_add_state_changed");
                    // The default success handling runs only after the flag and the row are
                    // updated.
                    super.onSuccess(response);
                }

                @Override
                public void onFailure(HttpResponse2 response) {
                    // 失败回调需要改变加载状态
                    hideLoadingOnError = true;
                    if (fragment.loadingView != null) {
                        fragment.loadingView.hide();
                    }
                    // response.data is cast to DataObject to read the server status; a payload of
                    // another type throws ClassCastException here.
                    int retCode = ((DataObject) response.data).getStatus();
                    // Status 60082 is handled with a confirm dialog instead of the default failure
                    // handling; the row is dropped only when the dialog's button is clicked.
                    if (retCode == 60082) {
                        DisplayUtils.confirmAppDisable(fragment.activity, bean.getApp_id(), new ContinuousClickListener() {
                            @Override
                            public void onContinuousClick(View v) {
                                Map<String, Object> removeItem = null;
                                for (Map<String, Object> item : fragment.items) {
                                    if (item.get("app_id").equals(bean.getApp_id())) {
                                        removeItem = item;
                                        break;
                                    }
                                }
                                // If no row matched, removeItem is null and ArrayList.remove(null)
                                // finds nothing to drop, so the list stays unchanged.
                                fragment.items.remove(removeItem);
                                fragment.adapter.notifyDataSetChanged();
                                BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_card_add_state_changed");
                            }
                        });
                    } else {
                        super.onFailure(response);
                    }
                }
            });
        } else {
            // The new card is added with the management page's nextSort as it stands at click
            // time, not when the row was built.
            WhistleHttpApi.getInstance().addCard(bean.getApp_id(), fragment.activity.manageFragment.nextSort,
                    new DefaultResponseListener(fragment.loadingView) {
                        @Override
                        public void onSuccess(HttpResponse2 response) {
                            Map<String, Object> removeItem = null;
                            for (Map<String, Object> item : fragment.items) {
                                if (item.get("app_id").equals(bean.getApp_id())) {
                                    removeItem = item;
                                    break;
                                }
                            }
                            // Mirror of the delete path with the flag set to true; both branches
                            // must update the bean and the row map the same way or the button
                            // state drifts from the data.
                            bean.setIsAddCard(true);
                            if (removeItem != null) {
                                removeItem.put(fragment.mapKeys[3], bean.isAddCard());
                            }
                            fragment.adapter.notifyDataSetChanged();
                            BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_card_add_state_changed");
                            super.onSuccess(response);
                        }

                        @Override
                        public void onFailure(HttpResponse2 response) {
                            // 失败回调需要改变加载状态
                            hideLoadingOnError = true;
                            if (fragment.loadingView != null) {
                                fragment.loadingView.hide();
                            }
                            int retCode = ((DataObject) response.data).getStatus();
                            if (retCode == 60082) {
                                DisplayUtils.confirmAppDisable(fragment.context, bean.getApp_id(),
                                        new ContinuousClickListener() {
                                            @Override
                                            public void onContinuousClick(View v) {
                                                Map<String, Object> removeItem = null;
                                                for (Map<String, Object> item : fragment.items) {
                                                    if (item.get("app_id").equals(bean.getApp_id())) {
                                                        removeItem = item;
                                                        break;
                                                    }
                                                }
                                                fragment.items.remove(removeItem);
                                                fragment.adapter.notifyDataSetChanged();
                                                BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_card_add_state_changed");
                                            }
                                        });
                            } else {
                                super.onFailure(response);
                            }
                        }
                    });
        }
    }
}
