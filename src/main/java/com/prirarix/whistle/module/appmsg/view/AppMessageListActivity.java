/*
 * Shows a paged list of app messages read from the local notice store, either for one app (when
 * the launching intent carries an app with both id and name) or for all apps. The first page is
 * loaded by loadMessages into the shared messages list. Later pages are appended by the load-more
 * listener at offset messages.size(). The adapter renders that same list. A receiver registered in
 * onCreate and unregistered in onDestroy keeps the list in step with new, deleted, cancelled, read
 * and app-changed broadcasts. totalCount mirrors the store's total so that a deletion can pull in
 * one replacement row.
 */
package com.prirarix.whistle.module.appmsg.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.AppInfo;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.manager.NoticeDbManager;
import com.prirarix.whistle.common.manager.sync.OnCloudConfigLoadedListener;
import com.prirarix.whistle.common.utils.DateFormatUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.AdapterHelper;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.common.widget.FanrOnItemClick;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.ViewHolderAdapter;
import com.prirarix.baselib.widget.swipemenu.MenuCreator;
import com.prirarix.baselib.widget.swipemenu.SwipeMenu;
import com.prirarix.baselib.widget.swipemenu.SwipeMenuItem;
import com.prirarix.baselib.widget.swipemenu.SwipeMenuListView;
import com.prirarix.whistle.module.appcenter.view.SubscriptionManageActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用消息列表
 */

public class AppMessageListActivity extends SwipeBackActivity {

    // 应用消息列表
    List<NoticeBean> messages = new ArrayList<NoticeBean>();

    /**
     * List view used here for pull-to-refresh, a load-more footer and a swipe menu on each row.
     */
    FanrRefreshListView listView;

    AppMessageAdapter adapter;
    /**
     * Total message count last reported by the store, then adjusted by broadcasts; compared with
     * messages.size() to decide whether a deletion needs a refill.
     */
    int totalCount;

    /**
     * Rows requested per page; a page returning fewer than 45 rows is taken as the end of the
     * data.
     */
    private final int pageSize = 45;

    // 是否还有未加载的消息
    boolean hasMore = true;
    /**
     * App passed in the "app" extra; stays null when the activity lists messages for all apps.
     */
    private AppBean appBean = null;

    /**
     * Passed as the filter to loadMessageListByType; null when no app was given.
     */
    String appId = null;
    private String appName = null;
    private TextView rightView;
    /**
     * True only when both name and id are non-empty; it picks the title and which right-hand
     * button is built.
     */
    boolean hasApp = false;

    /**
     * When true, the "enter app" button is hidden.
     */
    private boolean fromAppDetail = false;

    /**
     * on create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read and hasApp computed before super.onCreate, so these fields already hold
        // their values while the base class sets itself up.
        appBean = (AppBean) this.getIntent().getSerializableExtra(
                "app");
        fromAppDetail = this.getIntent().getBooleanExtra(
                "fromAppDetail", false);
        if (appBean != null) {
            appId = appBean.getApp_id();
            appName = appBean.getApp_name();
        }
        // An app with id "x" but a null name gives hasApp false, so the generic title and manage
        // button appear, yet appId stays "x" and loading is still filtered by it.
        hasApp = (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(appId));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_msg_list);

        if (hasApp) {
            setIphoneTitle(appName);
        } else {
            setIphoneTitle(R.string.app_msg_entry_name);
        }
        actLoadingView.setEmptyTitle(R.string.message_subscription_send_is_null);
        actLoadingView.setEmptyIcon(R.drawable.icon_my_received_notice_empty);
        actLoadingView.setState(1);
        listView = (FanrRefreshListView) findViewById(R.id.lv_app_msg_list);
        adapter = new AppMessageAdapter(this, messages);
        listView.setAdapter(adapter);

        // Each row gets a single swipe item, a 90dp-wide delete button whose id is swipe_delete.
        listView.setMenuCreator(new MenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(
                        AppMessageListActivity.this);

                item.setBackground(R.drawable.delete_item_bg);
                item.width = UiUtils.dpToPx(AppMessageListActivity.this,
                        90.0F);
                item.titleSize = 16;
                item.titleColor = Color.WHITE;
                item.title = "删除";
                item.id = R.id.swipe_delete;
                menu.addMenuItem(item);
            }
        });
        listView.setOnMenuItemClickListener(new SwipeMenuListView.MenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenuItem item) {
                listView.closeMenu(position);
                // Only unread messages are marked read on the server, before the record is deleted.
                if (!messages.get(position).isRead()) {
                    WhistleHttpApi.getInstance().setMsgReadState(messages.get(position)
                            .getMsg_id(), null);
                }
                // The messages list is not changed here; only the notice manager is asked to
                // delete the id.
                app.noticeManagerRef.deleteAppMessage(messages.get(position)
                        .getMsg_id());
                return false;
            }
        });

        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Without a network, the refresh indicator is stopped at once. The connected
                // branch resends unsent messages and stops it when the resend is done.
                if (!WhistleUtils.isNetworkAvailable(app)) {
                    AppMessageListActivity.this.showToast(R.string.network_Unavailable);
                    listView.stopRefresh();
                } else {
                    // 防止有发送失败的消息没有发送出去
                    WhistleUtils.resendMsgInfo(
                            app.getDeviceToken(), new OnCloudConfigLoadedListener() {
                                @Override
                                public void onLoaded() {
                                    listView.stopRefresh();
                                }
                            });
                }


            }

        });

        listView.setLoadMoreListener(new FanrRefreshListView.LoadMoreListener() {

            @Override
            public void onLoadMore() {
                // hasMore is cleared before the request so repeated load-more triggers start no
                // second query while one is pending. It becomes true again only when a full page
                // returns.
                if (hasMore) {
                    hasMore = false;
                    // Offset is the count already shown. With 45 rows loaded, the next call asks
                    // for offset 45, limit 45. If 30 rows come back, the no-more footer shows and
                    // hasMore stays false.
                    app.noticeManagerRef.loadMessageListByType(appId, messages.size(),
                            pageSize, new NoticeDbManager.NoticeListCallback() {
                                @Override
                                public void onListLoaded(int total, List<NoticeBean> tempList) {

                                    totalCount = total;
                                    if (tempList.size() < pageSize) {
                                        listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                    } else {
                                        listView.setHasMore();
                                        hasMore = true;
                                    }

                                    messages.addAll(tempList);
                                    adapter.notifyDataSetChanged();
                                }
                            });

                }

            }
        });

        listView.setOnItemClickListener(new FanrOnItemClick() {

            @Override
            public void onItemhClick(AdapterView<?> parent, View view,
                                     int position, long id) {
                // Positions outside the messages range are ignored.
                if (position < 0 || position >= messages.size()) {
                    return;
                }

                // Uses the message's own app info first and falls back to the activity's app when
                // the message carries none.
                AppBean thisAppBean = messages.get(position).getApp_info();
                if (thisAppBean != null) {
                    Log.w("alice", "File=AppMessageListActivity_485_onItemhClick"
                            + "\n" + ":FolderId=" + thisAppBean.getFolderId());
                } else {
                    thisAppBean = appBean;
                }

                // A non app-center app whose message has empty content opens the app's detail
                // page. Otherwise the message detail screen opens with the notice. That includes
                // messages that have content, app-center apps, or no app at all.
                if (thisAppBean != null
                        && !AppInfo.AppType.APP_CENTER.value.equals(thisAppBean.getType())) {
                    if (TextUtils.isEmpty(messages.get(position).getMsg_content())) {
                        WhistleUtils.openAppDetail(AppMessageListActivity.this,
                                thisAppBean);
                    } else {
                        Intent intent = new Intent(
                                AppMessageListActivity.this,
                                AppMessageDetailActivity.class);
                        intent.putExtra(AppMessageDetailActivity.KEY_NOTICE_BEAN, messages.get(position));
                        startActivity(intent);
                    }

                } else {
                    Intent intent = new Intent(AppMessageListActivity.this,
                            AppMessageDetailActivity.class);
                    intent.putExtra(AppMessageDetailActivity.KEY_NOTICE_BEAN, messages.get(position));
                    startActivity(intent);
                }

            }
        });
        // The first page is requested before the receiver is registered for the five message and
        // app actions handled below.
        loadMessages();
        // 注册 广播接收器
        BroadcastUtils.registerReceiver(receiver, "com.prirarix.whistle.app_message_received_new",
                "com.prirarix.whistle.app_message_delete", "com.prirarix.whistle.action_app_msg_is_canceled",
                "com.prirarix.whistle.notice_mark_read", "com.prirarix.whistle.app_info_changed");
    }

    /**
     * With an app, builds an "enter app" button that opens the app detail. The button is hidden
     * when launched from app detail. Otherwise it builds a "manage" button that opens subscription
     * management.
     */
    @Override
    protected View createRightView() {
        if (hasApp) {
            rightView = generateTextRightView(R.string.enter_app);

            rightView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (appBean != null) {
                        WhistleUtils.openAppDetail(AppMessageListActivity.this,
                                appBean);

                    }
                }
            });
            if (fromAppDetail)
                rightView.setVisibility(View.GONE);
        } else {
            rightView = generateTextRightView(R.string.manage);
            rightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(
                            AppMessageListActivity.this,
                            SubscriptionManageActivity.class);
                    startActivity(intent);
                }
            });
        }
        return rightView;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so broadcasts stop reaching this activity once
        // it is destroyed.
        BroadcastUtils.unregisterReceiver(receiver);
    }

    @Override
    protected View createLeftView() {
        return super.generateDefaultLeftView();
    }

    /**
     * Loads the first page at offset 0 and replaces the whole list with it. An empty result sets
     * the loading view state to 0.
     */
    final void loadMessages() {
        app.noticeManagerRef.loadMessageListByType(appId, 0, pageSize,
                new NoticeDbManager.NoticeListCallback() {

                    @Override
                    public void onListLoaded(int total, List<NoticeBean> tempList) {

                        totalCount = total;
                        // Unlike load-more, hasMore is set in both branches here because it may
                        // still hold its initial true.
                        if (tempList.size() < pageSize) {
                            listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                            hasMore = false;
                        } else {
                            listView.setHasMore();
                            hasMore = true;
                        }

                        messages.clear();
                        messages.addAll(tempList);
                        adapter.notifyDataSetChanged();
                        if (messages.isEmpty())
                            setLoadingViewState(0);
                    }
                });
    }

    /**
     * Binds each NoticeBean into an item_app_msg_list row holding app name, send time, title, app
     * head image and unread badge.
     */
    final class AppMessageAdapter extends ViewHolderAdapter<NoticeBean> {

        public AppMessageAdapter(Context context, List<NoticeBean> messageList) {
            super(context, messageList, R.layout.item_app_msg_list);
        }

        @Override
        public void bindView(int position, View view,
                             AdapterHelper.ItemViewHolder holder) {
            NoticeBean bean = (NoticeBean) getItem(position);
            AppBean appBean = bean.getApp_info();
            // Falls back to an empty name when the message has no app info or the app name is
            // null, so setText never receives null.
            String name = "";
            if (appBean != null) {
                name = "";
                if (appBean.getApp_name() == null)
                    name = "";
                else
                    name = appBean.getApp_name();
            }
            holder.getTextView(R.id.tv_user_name).setText(name);
            holder.getTextView(R.id.tv_datetime).setText(
                    DateFormatUtils.formatTime(bean.getSend_time()));
            holder.getTextView(R.id.tv_last_msg_desc).setText(
                    bean.getTitle());
            CustomHeadView customHeadView = (CustomHeadView) holder
                    .getView(R.id.head);
            customHeadView.setApp(appBean);

            View read_no_view = holder.getView(R.id.unread_no);
            // The unread badge is shown only for messages not yet read.
            read_no_view.setVisibility(bean.isRead() ? View.GONE
                    : View.VISIBLE);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.prirarix.whistle.app_message_received_new")) {
                // 获取接收到的消息放入消息列表
                NoticeBean bean = (NoticeBean) intent
                        .getSerializableExtra("data");
                // A new message goes to the top of the list and raises totalCount. The loading
                // view is dismissed so a previously empty screen shows the list.
                messages.add(0, bean);
                adapter.notifyDataSetChanged();
                totalCount++;
                dismissLoadingView();
            } else if (action.equals("com.prirarix.whistle.app_message_delete")
                    || action.equals("com.prirarix.whistle.action_app_msg_is_canceled")) {
                // Linear search for the message id; an id not in the list returns without changing
                // anything.
                String id = (String) intent.getSerializableExtra("data");
                int index = -1;
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).getMsg_id().equals(id)) {
                        index = i;
                        break;
                    }
                }
                if (index < 0) {
                    return;
                }
                messages.remove(index);
                totalCount--;
                // 列表未装满总数时补加载一条
                if (messages.size() < totalCount) {
                    app.noticeManagerRef.loadMessageListByType(appId, messages.size(), 1,
                            new NoticeDbManager.NoticeListCallback() {

                                @Override
                                public void onListLoaded(int total, List<NoticeBean> tempList) {

                                    totalCount = total;
                                    if (tempList.size() >= total)
                                        listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                    else
                                        listView.setHasMore();

                                    messages.addAll(tempList);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                } else {
                    // When every stored message is already shown, only a redraw is needed.
                    adapter.notifyDataSetChanged();
                }

                // Once nothing remains, a cancelled-app broadcast closes the screen, while a plain
                // delete sets the loading view state to 0 instead.
                if (totalCount <= 0) {
                    if (action
                            .equals("com.prirarix.whistle.action_app_msg_is_canceled")) {
                        finish();
                    } else {
                        setLoadingViewState(0);
                    }
                }
            } else if (action.equals("com.prirarix.whistle.notice_mark_read")) {
                // Marks the first message with this id as read. The adapter is refreshed even if
                // no message matched.
                String id = (String) intent.getSerializableExtra("data");
                for (NoticeBean bean : messages) {
                    if (bean.getMsg_id().equals(id)) {
                        bean.setIs_read(true);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            } else if (action.equals("com.prirarix.whistle.app_info_changed")) {
                // Every message of the changed app gets the new AppBean, so rows redraw with the
                // updated name and head image.
                AppBean appInfo = (AppBean) intent
                        .getSerializableExtra("data");
                for (NoticeBean bean : messages) {
                    if (bean.getApp_id().equals(appInfo.getApp_id())) {
                        bean.setApp_info(appInfo);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }

    };

}
