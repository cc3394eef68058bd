/*
 * Lists the notices the user has collected, read from the local notice database 45 at a time. Each
 * notice becomes a map of view values that MultiLayoutAdapter binds to one row layout.
 * createContentView builds the list, its adapter and binder, pull-to-refresh, load-more, and a
 * swipe menu with an uncollect item plus a relay item when relaying is allowed. It also registers
 * a receiver for collect, uncollect and permission broadcasts, and onDestroy unregisters it.
 * Relaying opens SelectUserActivity with request code 12; onActivityResult then reads the chosen
 * receivers and posts the notice through WhistleHttpApi.sendNotice. The items list is shared by
 * the adapter, the callbacks and the receiver, and its size is the offset for the next page.
 */
package com.prirarix.whistle.module.notice.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;
import android.support.v4.widget.SwipeRefreshLayout;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.entity.NoticeContentBean;
import com.prirarix.whistle.common.entity.ReceiverBean;
import com.prirarix.whistle.common.feedback.FeedbackConfig;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.manager.NoticeDbManager;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;
import com.prirarix.whistle.common.utils.DateFormatUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.MessageTextUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.baselib.widget.swipemenu.MenuCreator;
import com.prirarix.baselib.widget.swipemenu.SwipeMenu;
import com.prirarix.baselib.widget.swipemenu.SwipeMenuItem;
import com.prirarix.baselib.widget.swipemenu.SwipeMenuListView;
import com.prirarix.whistle.module.contact.view.SelectUserActivity;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCollectedNoticeFragment extends BaseNoticeListFragment {

    /**
     * Row maps in display order. Besides the itemKeys entries, each map holds "msg_id" and the
     * NoticeBean under "delayNotice"; the broadcast receiver and the swipe menu look rows up by
     * these keys.
     */
    List<Map<String, Object>> items = new ArrayList<>();
    MultiLayoutAdapter adapter;
    /**
     * 刷新标识
     */
    boolean refreshing = false;
    /**
     * Copied from application.canSendNotice; the menu creator adds the relay item only while this
     * is true.
     */
    boolean canRelay = false;
    /**
     * This array runs parallel to itemViewIds: the value under key i is bound to view i. Index 2
     * holds the row's click listener, which onItemClick invokes.
     */
    String itemKeys[] = {"title", "time", "itemClick", "imgSign", "fileSign", "activityLocation", "activityTime",
            "activityPanel", "activityLocationPlus", "signature", "paddingSignature", "receiptSign"};
    private int[] itemViewIds = {R.id.tv_notice_title, R.id.tv_datetime, R.id.container,
            R.id.img_sign, R.id.file_sign, R.id.activity_location, R.id.activity_time, R.id.activity_location_time_panel, R.id.activity_location_plus, R.id.tv_signature, R.id.signature_panel, R.id.receipt_sign};
    private int[] itemLayoutIds = {R.layout.im_collect_msg_list_item};
    /**
     * Used only for the activity time in toItemMap.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    Context context;
    Dialog progressDialog;

    private ReceiverBean receiver;
    /**
     * Remembers the notice being relayed across the trip to SelectUserActivity, so that
     * onActivityResult can send it.
     */
    NoticeBean selectedNotice;
    /**
     * This field holds the buildSelectionJson result and is passed in sendNotice's token position.
     * userId holds the encoded filters, and receiverJson holds the serialized selection.
     */
    private String accessToken;
    private String userId;
    private String receiverJson;
    /**
     * The "data" extra carries a msg_id in both collect broadcasts and is matched against each
     * row's "msg_id".
     */
    private BroadcastReceiver noticeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String data = intent.getStringExtra("data");
            // On uncollect, the matching row is removed. The empty state is shown when no rows
            // remain, and pull-to-refresh is enabled only while rows exist.
            if (action.equals("com.prirarix.whistle.notice_cancel_collect")) {
                Map<String, Object> temp = null;
                for (Map<String, Object> item : items) {
                    String msg_id = (String) item.get("msg_id");
                    if (msg_id.equals(data)) {
                        temp = item;
                        break;
                    }
                }
                if (null != temp) {
                    items.remove(temp);
                    adapter.notifyDataSetChanged();
                    if (items.size() <= 0) {
                        setLoadingProgress(0);
                    }
                    listView.setRefreshEnabled(items.size() > 0 ? true : false);
                }
            } else if (action.equals("com.prirarix.whistle.notice_collect")) {
                Map<String, Object> temp = null;
                for (Map<String, Object> item : items) {
                    String msg_id = (String) item.get("msg_id");
                    if (msg_id.equals(data)) {
                        temp = item;
                        break;
                    }
                }
                // A notice that is already listed moves to the top. Otherwise the notice is looked
                // up by id and inserted at the top, and showContent is called because the list may
                // have been showing the empty state.
                if (null != temp) {
                    items.remove(temp);
                    items.add(0, temp);
                    adapter.notifyDataSetChanged();
                } else {
                    NoticeBean notice = application.noticeManagerRef.findNotice(data);
                    items.add(0, toItemMap(notice));
                    showContent();
                    adapter.notifyDataSetChanged();
                }
                listView.setRefreshEnabled(items.size() > 0 ? true : false);
            }
            // This is a separate if, not an else-if, so the permission action is checked
            // independently of the two collect actions. Re-setting the adapter makes the list
            // build its rows again, so the swipe menus are recreated with the new canRelay.
            if (intent.getAction().equals("com.prirarix.whistle.action_notice_authority_changed")) {
                canRelay = application.canSendNotice;
                listView.setAdapter(adapter);
            }
        }
    };
    private View rootView;

    @Override
    public void onAttach(Activity activity) {
        // Kept for building the adapter, menu items, dialogs and intents, since all of them take
        // this context.
        context = activity;
        super.onAttach(activity);
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.collected_notice_activity, null);
        listView = (FanrRefreshListView) rootView.findViewById(R.id.collected_notice_list);
        // Read before the menu creator is installed, so the first rows already know whether to
        // offer relay.
        canRelay = application.canSendNotice;
        loadNotices();
        loadingView.setEmptyIcon(R.drawable.icon_my_collected_notice_empty);
        loadingView.setEmptyTitle(R.string.notice_collected_list_is_null);
        // Both maps are keyed by the single row layout id and tell the adapter which key fills
        // which view.
        Map<Integer, String[]> keys = new HashMap<>();
        keys.put(itemLayoutIds[0], itemKeys);
        Map<Integer, int[]> ids = new HashMap<>();
        ids.put(itemLayoutIds[0], itemViewIds);
        int width = UiUtils.dpToPx(context, 180);
        int hight = UiUtils.dpToPx(context, 164);
        adapter = new MultiLayoutAdapter(context, items, itemLayoutIds, keys, ids, width, hight);

        // Returning true means the binder has handled the view; returning false lets the adapter
        // do its default binding.
        MultiLayoutAdapter.ViewBinder viewBinder = new MultiLayoutAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, Object extra) {
                // The click listener is not attached to the container view; clicks reach it
                // through onItemClick instead.
                if (view.getId() == R.id.container && data instanceof View.OnClickListener) {
                    return true;
                } else if (view.getId() == R.id.img_sign && data instanceof Integer) {
                    // toItemMap stores the image count here, so the sign appears only when the
                    // notice has at least one image.
                    if ((Integer) data > 0) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    return true;
                } else if (view.getId() == R.id.file_sign && data instanceof Integer) {
                    if ((Integer) data > 0) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    return true;
                } else if (view.getId() == R.id.receipt_sign) {
                    // There is no instanceof check because toItemMap always stores a Boolean under
                    // receiptSign.
                    view.setVisibility((Boolean) data ? View.VISIBLE : View.GONE);
                    return true;
                } else if (view.getId() == R.id.activity_location) {
                    // This branch only sets visibility and does not return true, so the code falls
                    // through to return false and the adapter still sets the text.
                    if (data == null || TextUtils.isEmpty(data.toString())) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                } else if (view.getId() == R.id.activity_time) {
                    if (data == null || TextUtils.isEmpty(data.toString())) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                } else if (view.getId() == R.id.activity_location_time_panel && data instanceof Boolean) {
                    // A value of true means the notice has neither a location nor a time, so the
                    // panel is hidden.
                    view.setVisibility((Boolean) data ? View.GONE : View.VISIBLE);
                    return true;
                } else if (view.getId() == R.id.activity_location_plus && data instanceof Boolean) {
                    view.setVisibility((Boolean) data ? View.GONE : View.VISIBLE);
                    return true;
                } else if (view.getId() == R.id.signature_panel && data instanceof Boolean) {
                    int padding = UiUtils.dpToPx(hostActivity, 8);
                    // Adds 8dp of top padding only when the activity panel is shown; when the
                    // panel is hidden, the padding is 0.
                    view.setPadding(0, (Boolean) data ? 0 : padding, 0, 0);
                    return true;
                }
                return false;
            }
        };
        adapter.viewBinder = viewBinder;

        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Clears the rows first and sets refreshing, so loadNotices starts from offset 0;
                // the callback clears the rows again before adding the new page.
                listView.setHasMore();
                items.clear();
                adapter.notifyDataSetChanged();
                refreshing = true;
                loadNotices();
            }
        });
        listView.setLoadMoreListener(new FanrRefreshListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadNotices();
            }
        });
        MenuCreator menuCreator = new MenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // The uncollect item is always added, and the relay item comes first only when
                // canRelay is true.
                if (canRelay) {
                    SwipeMenuItem relayItem = new SwipeMenuItem(context);
                    relayItem.setBackground(R.drawable.swipe_relay_notice_item_bg);
                    relayItem.width = UiUtils.dpToPx(context, 80);
                    relayItem.titleSize = 14;
                    relayItem.titleColor = Color.WHITE;
                    relayItem.title = "";
                    relayItem.setIcon(R.drawable.icon_swipe_replay_notice);
                    relayItem.id = R.id.swipe_notice_relay;
                    menu.addMenuItem(relayItem);
                }

                SwipeMenuItem cancelCollectItem = new SwipeMenuItem(context);
                cancelCollectItem.setBackground(R.drawable.swipe_cancel_collect_item_bg);
                cancelCollectItem.width = UiUtils.dpToPx(context, 80);
                cancelCollectItem.titleSize = 14;
                cancelCollectItem.titleColor = Color.WHITE;
                cancelCollectItem.title = "";
                cancelCollectItem.setIcon(R.drawable.icon_swipe_cancel_collect_notice);
                cancelCollectItem.id = R.id.swipe_cancel_collect;
                menu.addMenuItem(cancelCollectItem);
            }
        };
        listView.setMenuCreator(menuCreator);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include header views, so the header count is subtracted to get
                // the items index. The call then invokes the same debounced listener that
                // toItemMap stored under itemKeys[2].
                Map<String, Object> item = items.get(position - listView.getHeaderViewsCount());
                ((View.OnClickListener) item.get(itemKeys[2])).onClick(view);
            }
        });
        listView.setOnMenuItemClickListener(new SwipeMenuListView.MenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(int position, SwipeMenuItem item) {
                listView.closeMenu(position);
                Map<String, Object> map = items.get(position);
                String msgId = map.get("msg_id").toString();
                NoticeBean notice = (NoticeBean) map.get("delayNotice");
                if (item.id == R.id.swipe_cancel_collect) {
                    // Updates the database through noticeManagerRef, then removes the row locally
                    // and shows the empty state when the list becomes empty.
                    application.noticeManagerRef.uncollectNotice(msgId);
                    items.remove(position);
                    adapter.notifyDataSetChanged();
                    if (items.size() <= 0) {
                        setLoadingProgress(0);
                    }
                } else if (item.id == R.id.swipe_notice_relay) {
                    // Returns before any navigation when offline, so selectedNotice is left
                    // unchanged.
                    if (!WhistleUtils.isNetworkAvailable(context)) {
                        ToastUtils.makeText(context.getString(R.string.network_Unavailable),
                                Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    selectedNotice = notice;
                    Intent intent = new Intent();
                    intent.setClass(context, SelectUserActivity.class);
                    intent.putExtra("JUMP_TO_SELECT_USER", 1);
                    intent.putExtra("msg_id", selectedNotice.getMsg_id());
                    // Request code 12 is matched in onActivityResult to start the relay.
                    startActivityForResult(intent, 12);

                }
                return true;
            }
        });

        setupListScroll(listView);
        BroadcastUtils.registerReceiver(noticeReceiver, "com.prirarix.whistle.notice_collect", "com.prirarix.whistle.notice_cancel_collect",
                "com.prirarix.whistle.action_notice_authority_changed");
        return rootView;
    }

    /**
     * Loads the next page of collected notices. The offset is the current row count, or 0 during a
     * refresh. For example, after 45 rows the next call skips 45.
     */
    final void loadNotices() {
        int skip = items.size();
        if (refreshing) {
            skip = 0;
        }
        NoticeDbManager db = application.noticeManagerRef;
        int limitSize = 45;
        NoticeDbManager.NoticeListCallback callback = new NoticeDbManager.NoticeListCallback() {
            @Override
            public void onListLoaded(int limitSize, List<NoticeBean> notices) {
                List<Map<String, Object>> data2Add = new ArrayList<>();
                for (NoticeBean bean : notices) {
                    data2Add.add(toItemMap(bean));
                }
                if (refreshing) {
                    refreshing = false;
                    items.clear();
                }
                items.addAll(data2Add);
                adapter.notifyDataSetChanged();
                // This compares the total row count, not the page just loaded, with the callback's
                // limitSize. For example, a first page of 30 gives 30 < 45, so setHasMore is
                // called; a full page of 45 calls setNoMore.
                boolean hasMoreData = items.size() < limitSize;
                if (hasMoreData) {
                    listView.setHasMore();
                } else {
                    listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                }
                listView.setRefreshEnabled(items.size() > 0 ? true : false);
                listView.loadMoreComplete();
                // The empty state is shown only when the list is empty and this page added
                // nothing.
                if (items.size() <= 0 && data2Add.size() <= 0) {
                    setLoadingProgress(0);
                }
            }

        };
        // The collected-message query comes from dbHelper; skip and limitSize define the page
        // window.
        db.loadMessageList(db.dbHelper.queryCollectedMessages(), skip, limitSize, callback);
    }

    /**
     * Builds one row map from a notice. If the content JSON fails to parse, an empty
     * NoticeContentBean is used instead, so the row is still built from title and time.
     */
    private Map<String, Object> toItemMap(final NoticeBean notice) {
        final Map<String, Object> map = new HashMap<>();
        NoticeContentBean contentBean;
        try {
            contentBean = WhistleUtils.gson.fromJson(notice.getMsg_content(),
                    NoticeContentBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            contentBean = new NoticeContentBean();
        }
        map.put("msg_id", notice.getMsg_id());
        map.put(itemKeys[0], notice.getTitle());
        map.put(itemKeys[1], DateFormatUtils.formatTime(notice.getSend_time()));
        // A ContinuousClickListener constructed with 1000 opens NoticeDetailActivity with the
        // notice as JSON and the from_collect_list flag.
        map.put(itemKeys[2], new ContinuousClickListener(1000) {
            @Override
            public void onContinuousClick(View v) {
                Intent intent = new Intent(context, NoticeDetailActivity.class);
                intent.putExtra("message", WhistleUtils.gson.toJson(notice));
                intent.putExtra("from_collect_list", true);
                startActivity(intent);
            }
        });
        map.put(itemKeys[3], contentBean.getImg_path().isEmpty() ? 0 : contentBean.getImg_path()
                .size());
        map.put(itemKeys[4], contentBean.getFile().isEmpty() ? 0 : contentBean.getFile().size());
        if (!TextUtils.isEmpty(contentBean.getLocation())) {
            // A non-empty location is stored with a "[" prefix. An empty string makes the binder
            // hide the view.
            map.put(itemKeys[5], "[" + contentBean.getLocation());
        } else {
            map.put(itemKeys[5], "");
        }

        // Only positive times are formatted as yyyy-MM-dd HH:mm; otherwise the empty string hides
        // the time view.
        if (contentBean.getTime() > 0) {
            map.put(itemKeys[6], dateFormat.format(contentBean.getTime()));
        } else {
            map.put(itemKeys[6], "");
        }

        // The panel is hidden only when there is no location and the time is exactly 0.
        boolean shouldHideActivityPanel = TextUtils.isEmpty(contentBean.getLocation()) && contentBean.getTime() == 0;
        map.put(itemKeys[7], shouldHideActivityPanel);
        map.put(itemKeys[8], TextUtils.isEmpty(contentBean.getLocation()));
        map.put(itemKeys[9], MessageTextUtils.formatSignature(hostActivity, contentBean.getSignature()));
        // Reuses the hide flag so that the signature panel loses its top padding when the activity
        // panel is hidden.
        map.put(itemKeys[10], shouldHideActivityPanel);
        FeedbackConfig.isLegacyMode();
        //消息是非收执消息的不需要收执显示
        map.put(itemKeys[11], notice.getIs_receipt() != 2
                ? false : true);
        // The NoticeBean is kept in the row so the relay menu can take it as selectedNotice.
        map.put("delayNotice", notice);
        return map;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reads the chosen receivers and clears the selection manager so the next selection starts
        // empty. It then shows the dialog and dismisses it again when custom, org and user are all
        // null.
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            ReceiverSelectionManager selectionManager = application.getPersonalManager();
            accessToken = selectionManager.buildSelectionJson();
            userId = ReceiverSelectionManager.getEncodedFilters();
            receiverJson = selectionManager.toSerializedJson();
            selectionManager.clearAll();
            receiver = WhistleUtils.gson.fromJson(receiverJson, ReceiverBean.class);
            progressDialog = WhistleUtils.showLoadingDialog(context, context.getString(R.string.msg_is_relaying),
                    false);
            if (null == receiver.getCustom() && null == receiver.getOrg() && null == receiver.getUser()) {
                progressDialog.dismiss();
                return;
            }
            try {
                String senderUserId = WhistleApplication.getInstance2().getCurrentUser().getUser_id();
                String content = selectedNotice.getMsg_content();
                NoticeContentBean sendNoticeContent = WhistleUtils.gson.fromJson(content, NoticeContentBean.class);
                String message = selectedNotice.getTitle();
                // When the title equals the generic notice string, the message body is used
                // instead. The result is then prefixed, and anything over 90 characters is cut: a
                // 100-character message becomes its first 90 characters plus "...".
                if (message.equals(context.getString(R.string.notice))) {
                    message = sendNoticeContent.getMessage().toString().trim();
                }
                message = context.getString(R.string.notice_specific) + message;
                if (message.length() > 90) {
                    message = message.substring(0, 90) + "...";
                }
                // The send time is the current time in whole seconds.
                String sendTime = Long.toString(System.currentTimeMillis() / 1000);
                String noticeCategoryId = "1";
                String systemMsgType = "0";
                // The title, content and receipt options are URL-encoded before sending, while the
                // message text is passed as it is.
                String noticeTitle = URLEncoder.encode(selectedNotice.getTitle());
                String receiptOptJson = selectedNotice.getReceipt_opt_json();
                DefaultResponseListener responseListener = new DefaultResponseListener() {
                    @Override
                    public void onFinish(HttpResponse2 response) {
                        // onFinish dismisses the dialog; onSuccess adds a toast, and failures use
                        // notice_relay_failed as the error message.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(HttpResponse2 response) {
                        ToastUtils.makeText(context,
                                R.string.msg_relay_success, Toast.LENGTH_SHORT).show();
                    }
                };
                responseListener.setErrorMessageRes(R.string.notice_relay_failed);
                WhistleHttpApi.getInstance(application).sendNotice(senderUserId, message,
                        URLEncoder.encode(content), noticeTitle,
                        sendTime, noticeCategoryId, accessToken,
                        receiverJson, systemMsgType,
                        String.valueOf(selectedNotice.getIs_receipt()), URLEncoder.encode(receiptOptJson),
                        userId, responseListener);
            } catch (Exception e) {
                // Any exception while building the request dismisses the dialog, so it does not
                // stay on screen.
                progressDialog.dismiss();
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in createContentView.
        BroadcastUtils.unregisterReceiver(noticeReceiver);
    }

}
