package com.prirarix.whistle.module.notice.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.MsgReadState;
import com.prirarix.whistle.common.entity.MySendNoticeBean;
import com.prirarix.whistle.common.entity.MySendNoticeList;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.feedback.FeedbackConfig;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.http.MySendNoticeTypeToken93;
import com.prirarix.whistle.common.http.BooleanTypeToken94;
import com.prirarix.whistle.common.manager.NoticeDbManager;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.DateFormatUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.baselib.widget.swipemenu.MenuCreator;
import com.prirarix.baselib.widget.swipemenu.SwipeMenu;
import com.prirarix.baselib.widget.swipemenu.SwipeMenuItem;
import com.prirarix.baselib.widget.swipemenu.SwipeMenuListView;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the notices the current user has sent. Rows come from the local sent-notice table one page
 * at a time. A pull or swipe refresh, or an empty table with application.needSyncSentNotices set,
 * fetches the full list from the server and replaces the local table with it.
 */
public class MySentNoticeFragment extends BaseNoticeListFragment {
    /**
     * Page size for local queries and for how many server rows are shown after a sync. Load-more
     * asks for the next 45 rows after the ones already in notices.
     */
    int pageSize = 45;
    SwipeRefreshLayout refreshLayout;
    Context context;
    MultiLayoutAdapter adapter;
    List<Map<String, Object>> notices = new ArrayList();
    /**
     * Parallel to itemViewIds: the value under itemKeys[i] is bound to view itemViewIds[i]. Other
     * code uses the indexes directly: [1] is the unread tip, [3] the row click listener, [4] the
     * delayed-send flag. Keep the order of both arrays in step.
     */
    String itemKeys[] = {"title", "unread_tip", "time", "item_click", "delay_flag"};
    private int itemViewIds[] = new int[]{R.id.title, R.id.unread_tip, R.id.time, R.id.container, R.id.notice_sended_delayed_flag};
    int itemLayouts[] = {R.layout.my_send_list_item};

    private Map<Integer, String[]> itemKeysByLayout = new HashMap();
    private Map<Integer, int[]> itemViewIdsByLayout = new HashMap();

    /**
     * Number of sent notices in total, not only the ones on screen. It decides whether the
     * load-more footer is offered.
     */
    int totalCount;

    private View rootView;

    boolean loaded = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The root view is inflated without a parent, so layout params from the XML root are not
        // applied against the container.
        rootView = inflater.inflate(R.layout.personal_notice_list, null);

        listView = (FanrRefreshListView) rootView.findViewById(R.id.personal_listview);
        // Footer mode used whenever there is nothing more to load.
        listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
        // The SwipeRefreshLayout with id empty_view doubles as the empty-state view. It is shown
        // when the list has no rows and hidden while a request runs or rows exist.
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.empty_view);
        refreshLayout.setBackgroundResource(R.color.back_ground_color_f0);
        refreshLayout.setColorSchemeResources(R.color.pull_refresh_color_1);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // Without a network the refresh stops at once and the spinner is cleared, so it
                // does not keep spinning.
                if (!WhistleUtils.isNetworkAvailable(application)) {
                    ToastUtils.show(application, R.string.network_Unavailable);
                    refreshLayout.setRefreshing(false);
                    return;
                }
                if (!WhistleUtils.isNetworkAvailable(application)) {
                    ToastUtils.show(getActivity(), R.string.network_Unavailable);
                    listView.loadMoreComplete();
                    refreshLayout.setRefreshing(false);
                    if (notices.isEmpty()) {
                        refreshLayout.setVisibility(View.VISIBLE);
                        listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                    }
                    return;
                }
                // Hide the empty view while the request is in flight, so it does not cover the
                // list.
                refreshLayout.setVisibility(View.GONE);
                WhistleHttpApi api = WhistleHttpApi.getInstance();
                HashMap<String, String> params = new HashMap<>();
                params.put("aid", application.getSessionId());
                Type type = new MySendNoticeTypeToken93().getType();
                // The server returns the whole sent list in one response. Paging afterwards is
                // done locally.
                HttpDispatcher.dispatch(new HttpResponse2(400012, "m=notice&a=getMsgList", params, new DefaultResponseListener() {
                    @Override
                    public final void onResponse(HttpResponse2 response) {
                        // A null response or a not-ok status only dismisses the loading view. The
                        // current rows and local table are left as they were.
                        if (response == null || !((DataObject) response.data).isOk()) {
                            showContent();
                        } else {
                            List<MySendNoticeBean> msgList = ((MySendNoticeList) ((DataObject) response.data).getData()).getMsg_info();
                            // Decoding, sorting and the database rewrite run on the work handler.
                            // Only the view updates are posted back to the main handler further
                            // down.
                            application.getWorkHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Read the saved copies before the table is cleared below.
                                    // Their message content is carried over into the rebuilt rows.
                                    Map<String, NoticeBean> savedNotices = application
                                            .noticeManagerRef.getSentNoticeMap();

                                    List<NoticeBean> msgs = new ArrayList<NoticeBean>();
                                    for (MySendNoticeBean bean : msgList) {
                                        String title = bean.getTitle();
                                        try {
                                            // Titles arrive URL-encoded. If decoding throws, the
                                            // raw title is kept.
                                            title = URLDecoder.decode(title);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        bean.setTitle(title);
                                        // The server sends times in seconds. Multiplying by 1000
                                        // gives milliseconds, for example 1500000000 becomes
                                        // 1500000000000. The long literal keeps the product from
                                        // overflowing int.
                                        bean.setCreate_time(
                                                bean.getCreate_time() * 1000L);
                                        bean.setSend_time(
                                                bean.getSend_time() * 1000L);

                                        NoticeBean msg = new NoticeBean();
                                        msg.setMsg_id(bean.getMsg_id());
                                        msg.setSend_time(bean.getSend_time());
                                        msg.setCreate_time(
                                                bean.getCreate_time());
                                        msg.setIsSendFlag(
                                                bean.getIsSendFlag());
                                        msg.setTitle(bean.getTitle());
                                        msg.setIsCancel(bean.getIsCancel());
                                        msg.setMsg_type(bean.getMsg_type());
                                        msg.setSend_uid(bean.getSend_uid());
                                        msg.setIs_receipt(
                                                bean.getIs_receipt());
                                        msg.setIs_authoritative(
                                                bean.getIs_authoritative());
                                        // -1 means no unread figure was returned. The row then
                                        // shows the no-data text instead of a count.
                                        int unreadCount = -1;
                                        // Only the first entry of the unread list is used. An
                                        // empty list or a null first entry keeps -1.
                                        if (!ListUtils
                                                .isEmpty(bean.getUnRead()) && bean.getUnRead()
                                                .get(0) != null) {
                                            unreadCount = ((MySendNoticeBean.UnreadState) bean.getUnRead()
                                                    .get(0)).getCount();
                                        }
                                        MsgReadState readSate = new MsgReadState();
                                        readSate.setUnread_count(unreadCount);
                                        readSate.setReceipted_count(bean
                                                .getReceipted_count());
                                        readSate.setUnreceipt_count(bean
                                                .getUnreceipt_count());
                                        readSate.setUpdate_time(
                                                System.currentTimeMillis());
                                        msg.setReadState(readSate);
                                        // A receipt_opt_json that fails to decode is skipped
                                        // without failing the row. The notice is still added, with
                                        // no receipt options set.
                                        try {
                                            msg.setReceipt_opt_json(URLDecoder
                                                    .decode(bean
                                                            .getReceipt_opt_json()));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        msgs.add(msg);

                                        // The loop never sets message content itself. A notice
                                        // only has content if a saved copy with the same msg_id
                                        // existed.
                                        NoticeBean savedNotice = savedNotices
                                                .get(bean.getMsg_id());
                                        if (savedNotice != null) {
                                            msg.setMsg_content(savedNotice
                                                    .getMsg_content());
                                        }
                                    }
                                    // Newest send time first. Equal times keep their server order
                                    // because Collections.sort is stable.
                                    Collections
                                            .sort(msgs, new Comparator<NoticeBean>() {
                                                @Override
                                                public int compare(NoticeBean lhs,
                                                                   NoticeBean rhs) {
                                                    if (lhs.getSend_time() < rhs
                                                            .getSend_time()) {
                                                        return 1;
                                                    } else if (lhs
                                                            .getSend_time() == rhs
                                                            .getSend_time()) {
                                                        return 0;
                                                    } else {
                                                        return -1;
                                                    }
                                                }
                                            });
                                    // The table is replaced wholesale, so notices no longer on the
                                    // server disappear locally. Clearing must come after
                                    // getSentNoticeMap above, or the saved content would be lost.
                                    application.noticeManagerRef
                                            .dbHelper.deleteAllMySends();
                                    application.noticeManagerRef
                                            .saveNoticeList(msgs);

                                    // totalCount counts every fetched notice, even though at most
                                    // pageSize of them are shown.
                                    totalCount = msgs
                                            .size();
                                    // 只显示pageSize条数据
                                    final List<NoticeBean> messageList = new ArrayList<>();
                                    // With 60 fetched rows and pageSize 45, rows 0–44 are shown.
                                    // The other 15 are read from the table by load-more.
                                    if (msgs.size() > pageSize) {
                                        messageList.addAll(
                                                msgs.subList(0, pageSize));
                                    } else {
                                        messageList.addAll(msgs);
                                    }
                                    // Adapter and view changes must run on the main thread.
                                    application.getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A sync replaces the visible rows rather than
                                            // appending to them.
                                            notices.clear();
                                            AppLogger.debug("mq", "totalCount :" + msgs.size() + "  messageList:" + messageList);
                                            List<Map<String, Object>> listItems = new ArrayList<>();
                                            for (int i = 0; i < messageList.size(); i++) {
                                                listItems.add(
                                                        buildNoticeItem(messageList.get(i)));
                                            }
                                            listView.loadMoreComplete();
                                            // No rows at all: disable pull-to-refresh and show the
                                            // empty view. The swipe layout is then the only way to
                                            // refresh.
                                            if (notices
                                                    .size() <= 0 && listItems
                                                    .size() <= 0) {
                                                listView.setRefreshEnabled(
                                                        false);
                                                showContent();
                                                refreshLayout.setVisibility(
                                                        View.VISIBLE);
                                                listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                                adapter.notifyDataSetChanged();
                                            } else {
                                                showContent();
                                                refreshLayout.setVisibility(
                                                        View.GONE);
                                                listView.setRefreshEnabled(
                                                        true);
                                                if (notices
                                                        .size() > 0 && listItems
                                                        .size() <= 0) {
                                                    ToastUtils.makeText("没有更多通知了", 0)
                                                            .show();
                                                    listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                                    adapter.notifyDataSetChanged();
                                                } else {
                                                    // Fewer fetched rows than a page means everything is
                                                    // shown. Exactly pageSize or more offers load-more.
                                                    if (msgs.size() < pageSize) {
                                                        listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                                    } else {
                                                        listView.setHasMore();
                                                    }
                                                    notices.addAll(
                                                            listItems);
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }

                                        }
                                    });
                                }
                            });
                        }

                        // This runs as soon as the response arrives, before the background work
                        // finishes. The spinner is cleared on success and on failure alike.
                        listView.loadMoreComplete();
                        refreshLayout.setRefreshing(false);
                    }
                }, type, HttpRequest.HttpMethod.GET));
            }
        });

        // The three actions handled by sendReceiver. They are unregistered in onDestroy.
        BroadcastUtils
                .registerReceiver(sendReceiver, "com.prirarix.whistle.send_new_notice", "com.prirarix.notice_unread_people_count_changed", "com.prirarix.whistle.action_notice_is_canceled");

        itemKeysByLayout.put(R.layout.my_send_list_item, itemKeys);
        itemViewIdsByLayout.put(R.layout.my_send_list_item, itemViewIds);

        adapter = new MultiLayoutAdapter(context, notices,
                itemLayouts, itemKeysByLayout,
                itemViewIdsByLayout,
                (int) (60 * WhistleUtils.getDensity(context)),
                (int) (30 * WhistleUtils.getDensity(context)));
        // Returning true means this binder has set the view itself. Anything it does not handle
        // falls back to the adapter's default binding.
        adapter.viewBinder = new MultiLayoutAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data,
                                        Object textRepresentation) {
                boolean handled = false;
                // The click listener is called from the list's item click handler. The container
                // view is left untouched here.
                if (view.getId() == R.id.container && data instanceof View.OnClickListener) {
                    handled = true;
                } else if (view.getId() == R.id.unread_tip && data instanceof String) {
                    String value = String.valueOf(data);
                    TextView txt = (TextView) view;
                    // "-2" marks a scheduled notice. The tip is hidden and its text cleared.
                    if (value.equals("-2")) {
                        view.setVisibility(View.GONE);
                        value = null;
                    } else if (value.contains("-1")) {
                        view.setVisibility(View.VISIBLE);
                        value = "暂无数据";
                        txt.setTextColor(getResources().getColor(R.color.text_color_bb));
                    } else {
                        view.setVisibility(View.VISIBLE);
                        txt.setTextColor(getResources().getColor(R.color.text_color_66));
                    }
                    txt.setText(value);
                    handled = true;
                } else if (view.getId() == R.id.notice_sended_delayed_flag && data instanceof Boolean) {
                    if ((Boolean) data) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    handled = true;
                }

                return handled;
            }
        };
        listView.setAdapter(adapter);
        // Pull-to-refresh on the list does the same sync as a swipe on the empty view.
        listView.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public final void onRefresh() {
                        if (!WhistleUtils.isNetworkAvailable(application)) {
                            ToastUtils.show(getActivity(), R.string.network_Unavailable);
                            listView.loadMoreComplete();
                            refreshLayout.setRefreshing(false);
                            if (notices.isEmpty()) {
                                refreshLayout.setVisibility(View.VISIBLE);
                                listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                            }
                            return;
                        }
                        refreshLayout.setVisibility(View.GONE);
                        WhistleHttpApi api = WhistleHttpApi.getInstance();
                        HashMap<String, String> params = new HashMap<>();
                        params.put("aid", application.getSessionId());
                        Type type = new MySendNoticeTypeToken93().getType();
                        HttpDispatcher.dispatch(new HttpResponse2(400012, "m=notice&a=getMsgList", params, new DefaultResponseListener() {
                            @Override
                            public final void onResponse(HttpResponse2 response) {
                                if (response == null
                                        || !((DataObject) response.data).isOk()) {
                                    showContent();
                                } else {
                                    List<MySendNoticeBean> msgList = ((MySendNoticeList) ((DataObject) response.data).getData()).getMsg_info();
                                    application.getWorkHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Map<String, NoticeBean> savedNotices = application
                                                    .noticeManagerRef.getSentNoticeMap();

                                            List<NoticeBean> msgs = new ArrayList<NoticeBean>();
                                            for (MySendNoticeBean bean : msgList) {
                                                String title = bean.getTitle();
                                                try {
                                                    title = URLDecoder.decode(title);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                bean.setTitle(title);
                                                bean.setCreate_time(
                                                        bean.getCreate_time() * 1000L);
                                                bean.setSend_time(
                                                        bean.getSend_time() * 1000L);

                                                NoticeBean msg = new NoticeBean();
                                                msg.setMsg_id(bean.getMsg_id());
                                                msg.setSend_time(
                                                        bean.getSend_time());
                                                msg.setCreate_time(
                                                        bean.getCreate_time());
                                                msg.setIsSendFlag(
                                                        bean.getIsSendFlag());
                                                msg.setTitle(bean.getTitle());
                                                msg.setIsCancel(
                                                        bean.getIsCancel());
                                                msg.setMsg_type(
                                                        bean.getMsg_type());
                                                msg.setSend_uid(
                                                        bean.getSend_uid());
                                                msg.setIs_receipt(
                                                        bean.getIs_receipt());
                                                msg.setIs_authoritative(
                                                        bean.getIs_authoritative());
                                                int unreadCount = -1;
                                                if (!ListUtils
                                                        .isEmpty(bean.getUnRead()) && bean
                                                        .getUnRead()
                                                        .get(0) != null) {
                                                    unreadCount = ((MySendNoticeBean.UnreadState) bean.getUnRead()
                                                            .get(0)).getCount();
                                                }
                                                MsgReadState readSate = new MsgReadState();
                                                readSate.setUnread_count(
                                                        unreadCount);
                                                readSate.setReceipted_count(
                                                        bean.getReceipted_count());
                                                readSate.setUnreceipt_count(
                                                        bean.getUnreceipt_count());
                                                readSate.setUpdate_time(
                                                        System.currentTimeMillis());
                                                msg.setReadState(readSate);
                                                try {
                                                    msg.setReceipt_opt_json(
                                                            URLDecoder.decode(bean
                                                                    .getReceipt_opt_json()));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                msgs.add(msg);

                                                NoticeBean savedNotice = savedNotices
                                                        .get(bean.getMsg_id());
                                                if (savedNotice != null) {
                                                    msg.setMsg_content(savedNotice.getMsg_content());
                                                }
                                            }
                                            Collections
                                                    .sort(msgs, new Comparator<NoticeBean>() {
                                                        @Override
                                                        public int compare(
                                                                NoticeBean lhs,
                                                                NoticeBean rhs) {
                                                            if (lhs.getSend_time() < rhs
                                                                    .getSend_time()) {
                                                                return 1;
                                                            } else if (lhs
                                                                    .getSend_time() == rhs
                                                                    .getSend_time()) {
                                                                return 0;
                                                            } else {
                                                                return -1;
                                                            }
                                                        }
                                                    });
                                            application.noticeManagerRef.dbHelper.deleteAllMySends();
                                            application.noticeManagerRef
                                                    .saveNoticeList(msgs);

                                            totalCount = msgs
                                                    .size();
                                            // 只显示pageSize条数据
                                            final List<NoticeBean> messageList = new ArrayList<NoticeBean>();
                                            if (msgs
                                                    .size() > pageSize) {
                                                messageList.addAll(
                                                        msgs.subList(
                                                                0, pageSize));
                                            } else {
                                                messageList.addAll(msgs);
                                            }
                                            application.getMainHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    notices.clear();
                                                    AppLogger.debug("mq", "totalCount :" + msgs.size() + "  messageList:" + messageList);
                                                    List<Map<String, Object>> listItems = new ArrayList<>();
                                                    for (int i = 0; i < messageList
                                                            .size(); i++) {
                                                        listItems.add(buildNoticeItem(messageList.get(i)));
                                                    }
                                                    listView.loadMoreComplete();
                                                    if (notices.size() <= 0 && listItems.size() <= 0) {
                                                        listView.setRefreshEnabled(false);
                                                        showContent();
                                                        refreshLayout.setVisibility(View.VISIBLE);
                                                        listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                                        adapter.notifyDataSetChanged();
                                                    } else {
                                                        showContent();
                                                        refreshLayout.setVisibility(View.GONE);
                                                        listView.setRefreshEnabled(true);
                                                        if (notices.size() > 0 && listItems.size() <= 0) {
                                                            ToastUtils.makeText("没有更多通知了", 0).show();
                                                            listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                                            adapter.notifyDataSetChanged();
                                                        } else {
                                                            if (msgs.size() < pageSize) {
                                                                listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                                            } else {
                                                                listView.setHasMore();
                                                            }
                                                            notices.addAll(listItems);
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    }

                                                }
                                            });
                                        }
                                    });
                                }

                                listView.loadMoreComplete();
                                refreshLayout.setRefreshing(false);
                            }
                        }, type, HttpRequest.HttpMethod.GET));

                    }
                });
        // Every row gets a single swipe action, delete. It is handled by the menu click listener
        // below, which checks its position.
        MenuCreator creator = new MenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                deleteItem.setBackground(R.drawable.delete_item_bg);

                int width = UiUtils.dpToPx(context, 90);
                deleteItem.width = width;
                deleteItem.titleSize = 16;
                deleteItem.titleColor = 0xffffffff;
                deleteItem.title = "删除";
                deleteItem.id = R.id.swipe_delete;
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);

        listView.setOnMenuItemClickListener(new SwipeMenuListView.MenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(final int position, SwipeMenuItem item) {
                // Online, the notice is deleted on the server first and removed locally only if
                // the server returns true. Offline, it is removed only from the local table.
                if (WhistleUtils.isNetworkAvailable(getContext())) {
                    listView.closeMenu(position);
                    final Map<String, Object> deleteItem = notices
                            .get(position);
                    // The item and its msg_id are captured now. The async callback removes that
                    // exact map, not whatever sits at this position later.
                    final String msgId = deleteItem.get("msg_id").toString();
                    DefaultResponseListener deleteListener = new DefaultResponseListener() {
                        @Override
                        public void onSuccess(HttpResponse2 response) {
                            // A false result leaves the row in place and shows the delete-failed
                            // toast.
                            boolean flag = (Boolean) ((DataObject) response.data).getData();
                            if (flag) {
                                application.noticeManagerRef
                                        .dbHelper.deleteMySend(msgId);

                                totalCount--;
                                notices.remove(deleteItem);
                                adapter.notifyDataSetChanged();

                                // Pull one more row from the table, so the page stays full after a
                                // row is removed.
                                getMySentNoticesAfterDeleted();

                                // Once everything remaining fits in one page, stop offering
                                // load-more.
                                if (totalCount <= pageSize) {
                                    listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                }
                                if (notices.size() <= 0) {
                                    listView.setRefreshEnabled(false);
                                    refreshLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                ToastUtils
                                        .show(getContext(), R.string.del_fail);
                            }
                        }
                    };
                    deleteListener.setErrorMessageRes(R.string.del_fail);
                    WhistleHttpApi api = WhistleHttpApi.getInstance();
                    HashMap<String, String> params = new HashMap<>();
                    params.put("aid", application.getSessionId());
                    params.put("msg_id", msgId);
                    Type type = new BooleanTypeToken94().getType();
                    HttpDispatcher.dispatch(new HttpResponse2(400013, "m=notice&a=msgDelOpt", params, deleteListener, type,
                            HttpRequest.HttpMethod.POST));
                } else {
                    // The offline confirmation is shown only while the preference is still true.
                    // Either button sets it to false, so the dialog appears at most once.
                    if (!PreferenceUtils
                            .getBoolean("key_show_delete_mySend_dialog", true)) {
                        removeNoticeAt(position);
                    } else {
                        WhistleUtils.showCenterDialog(getContext(),
                                R.string.hint, R.string.hint_delete_local_sended_notice, R.string.ok, R.string.cancel,
                                true, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        removeNoticeAt(position);

                                        PreferenceUtils
                                                .putBoolean("key_show_delete_mySend_dialog", false);
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Cancel only closes the swipe menu. The row stays.
                                        listView.closeMenu(position);

                                        PreferenceUtils
                                                .putBoolean("key_show_delete_mySend_dialog", false);
                                    }
                                });
                    }
                }

                // Counted for every delete attempt, online or offline, confirmed or not.
                StatisticsUtils.onCountEvent(context, "028", StatisticsUtils.buildDomainParams());
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Map<String, Object> notice = notices
                        .get(position - listView.getHeaderViewsCount());

                // The row's own click listener, stored in the item map by buildNoticeItem, does
                // the navigation.
                View.OnClickListener clickListener = (View.OnClickListener) notice
                        .get(itemKeys[3]);
                clickListener.onClick(view);
            }
        });

        //上拉加载
        listView.setLoadMoreListener(new FanrRefreshListView.LoadMoreListener() {

            @Override
            public void onLoadMore() {
                // Loads the next page from the local table, starting after the rows already shown.
                loadNotices();
            }
        });

        setupListScroll(listView);

        //初始化数据
        loadNotices();
        setLoadingProgress(1);
        return rootView;
    }

    /**
     * Builds the map one row needs. It stores the NoticeBean under "msg" so the receiver and the
     * click handler can reach it later.
     */
    private Map<String, Object> buildNoticeItem(NoticeBean bean) {
        // The loading view is dismissed as soon as any row is built.
        showContent();
        final Map<String, Object> item = new HashMap<>();
        item.put("msg_id", bean.getMsg_id());
        item.put("msg", bean);
        item.put(itemKeys[0], bean.getTitle());
        if (bean.isScheduleSend()) {
            // Scheduled notices get the "-2" sentinel, so the binder hides the tip.
            item.put(itemKeys[1], "-2");
        } else {
            updateUnreadHint(item, bean);
        }
        // The time column shows the send time, which is in milliseconds here.
        item.put(itemKeys[2], DateFormatUtils.formatTime(bean.getSend_time()));
        item.put(itemKeys[3], new ContinuousClickListener(1000) {
            @Override
            public void onContinuousClick(View v) {
                Intent intent = new Intent(context, SendedNoticeDetailActivity.class);
                // The bean is read from the item when clicked, not when the item was built.
                // Changes the receiver made to it since then go to the detail screen.
                NoticeBean notice = (NoticeBean) item.get("msg");
                intent.putExtra("message", WhistleUtils.gson
                        .toJson(notice));
                intent.putExtra("isMine", true);
                startActivity(intent);

                StatisticsUtils.onCountEvent(context, "047", StatisticsUtils.buildDomainParams());
            }
        });
        item.put(itemKeys[4], bean.isScheduleSend());
        return item;
    }

    /**
     * Query from offset notices.size(); the second argument is that offset plus pageSize. An empty
     * result with a sync flagged falls through to a full server fetch instead.
     */
    final void loadNotices() {
        application.noticeManagerRef.loadMessageList(application.noticeManagerRef.dbHelper.queryMySends(),
                notices.size(), notices.size() + pageSize, new NoticeDbManager.NoticeListCallback() {
                    @Override
                    public void onListLoaded(int totalCount,
                                             final List<NoticeBean> messageList) {
                        // totalCount here is the callback's table count. It shadows the field,
                        // which is set explicitly below.
                        if (totalCount == 0 && application.needSyncSentNotices) {
                            if (!WhistleUtils.isNetworkAvailable(application)) {
                                ToastUtils.show(getActivity(), R.string.network_Unavailable);
                                listView.loadMoreComplete();
                                refreshLayout.setRefreshing(false);
                                if (notices.isEmpty()) {
                                    refreshLayout.setVisibility(View.VISIBLE);
                                    listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                }
                                return;
                            }
                            refreshLayout.setVisibility(View.GONE);
                            WhistleHttpApi api = WhistleHttpApi.getInstance();
                            HashMap<String, String> params = new HashMap<>();
                            params.put("aid", application.getSessionId());
                            Type type = new MySendNoticeTypeToken93().getType();
                            HttpDispatcher.dispatch(new HttpResponse2(400012, "m=notice&a=getMsgList", params, new DefaultResponseListener() {
                                @Override
                                public final void onResponse(HttpResponse2 response) {
                                    if (response == null
                                            || !((DataObject) response.data).isOk()) {
                                        showContent();
                                    } else {
                                        List<MySendNoticeBean> msgList = ((MySendNoticeList) ((DataObject) response.data).getData()).getMsg_info();
                                        application.getWorkHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Map<String, NoticeBean> savedNotices = application
                                                        .noticeManagerRef.getSentNoticeMap();

                                                List<NoticeBean> msgs = new ArrayList<NoticeBean>();
                                                for (MySendNoticeBean bean : msgList) {
                                                    String title = bean.getTitle();
                                                    try {
                                                        title = URLDecoder.decode(title);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    bean.setTitle(title);
                                                    bean.setCreate_time(
                                                            bean.getCreate_time() * 1000L);
                                                    bean.setSend_time(
                                                            bean.getSend_time() * 1000L);

                                                    NoticeBean msg = new NoticeBean();
                                                    msg.setMsg_id(bean.getMsg_id());
                                                    msg.setSend_time(
                                                            bean.getSend_time());
                                                    msg.setCreate_time(
                                                            bean.getCreate_time());
                                                    msg.setIsSendFlag(
                                                            bean.getIsSendFlag());
                                                    msg.setTitle(bean.getTitle());
                                                    msg.setIsCancel(
                                                            bean.getIsCancel());
                                                    msg.setMsg_type(
                                                            bean.getMsg_type());
                                                    msg.setSend_uid(
                                                            bean.getSend_uid());
                                                    msg.setIs_receipt(
                                                            bean.getIs_receipt());
                                                    msg.setIs_authoritative(
                                                            bean.getIs_authoritative());
                                                    int unreadCount = -1;
                                                    if (!ListUtils
                                                            .isEmpty(bean.getUnRead()) && bean
                                                            .getUnRead()
                                                            .get(0) != null) {
                                                        unreadCount = ((MySendNoticeBean.UnreadState) bean.getUnRead()
                                                                .get(0)).getCount();
                                                    }
                                                    MsgReadState readSate = new MsgReadState();
                                                    readSate.setUnread_count(
                                                            unreadCount);
                                                    readSate.setReceipted_count(
                                                            bean.getReceipted_count());
                                                    readSate.setUnreceipt_count(
                                                            bean.getUnreceipt_count());
                                                    readSate.setUpdate_time(
                                                            System.currentTimeMillis());
                                                    msg.setReadState(readSate);
                                                    try {
                                                        msg.setReceipt_opt_json(
                                                                URLDecoder.decode(bean
                                                                        .getReceipt_opt_json()));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    msgs.add(msg);

                                                    NoticeBean savedNotice = savedNotices
                                                            .get(bean.getMsg_id());
                                                    if (savedNotice != null) {
                                                        msg.setMsg_content(savedNotice.getMsg_content());
                                                    }
                                                }
                                                Collections
                                                        .sort(msgs, new Comparator<NoticeBean>() {
                                                            @Override
                                                            public int compare(
                                                                    NoticeBean lhs,
                                                                    NoticeBean rhs) {
                                                                if (lhs.getSend_time() < rhs
                                                                        .getSend_time()) {
                                                                    return 1;
                                                                } else if (lhs
                                                                        .getSend_time() == rhs
                                                                        .getSend_time()) {
                                                                    return 0;
                                                                } else {
                                                                    return -1;
                                                                }
                                                            }
                                                        });
                                                application.noticeManagerRef.dbHelper.deleteAllMySends();
                                                application.noticeManagerRef
                                                        .saveNoticeList(msgs);

                                                // The field is named through
                                                // MySentNoticeFragment.this because the callback
                                                // parameter shadows it.
                                                MySentNoticeFragment.this.totalCount = msgs
                                                        .size();
                                                // 只显示pageSize条数据
                                                final List<NoticeBean> messageList = new ArrayList<NoticeBean>();
                                                if (msgs
                                                        .size() > pageSize) {
                                                    messageList.addAll(
                                                            msgs.subList(
                                                                    0, pageSize));
                                                } else {
                                                    messageList.addAll(msgs);
                                                }
                                                application.getMainHandler().post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        notices.clear();
                                                        AppLogger.debug("mq", "totalCount :" + msgs.size() + "  messageList:" + messageList);
                                                        List<Map<String, Object>> listItems = new ArrayList<>();
                                                        for (int i = 0; i < messageList
                                                                .size(); i++) {
                                                            listItems.add(buildNoticeItem(messageList.get(i)));
                                                        }
                                                        listView.loadMoreComplete();
                                                        if (notices.size() <= 0 && listItems.size() <= 0) {
                                                            listView.setRefreshEnabled(false);
                                                            showContent();
                                                            refreshLayout.setVisibility(View.VISIBLE);
                                                            listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                                            adapter.notifyDataSetChanged();
                                                        } else {
                                                            showContent();
                                                            refreshLayout.setVisibility(View.GONE);
                                                            listView.setRefreshEnabled(true);
                                                            if (notices.size() > 0 && listItems.size() <= 0) {
                                                                ToastUtils.makeText("没有更多通知了", 0).show();
                                                                listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                                                adapter.notifyDataSetChanged();
                                                            } else {
                                                                if (msgs.size() < pageSize) {
                                                                    listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                                                } else {
                                                                    listView.setHasMore();
                                                                }
                                                                notices.addAll(listItems);
                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        }

                                                    }
                                                });
                                            }
                                        });
                                    }

                                    listView.loadMoreComplete();
                                    refreshLayout.setRefreshing(false);
                                }
                            }, type, HttpRequest.HttpMethod.GET));
                        } else {
                            // Without a sync, the table count is the total.
                            MySentNoticeFragment.this.totalCount = totalCount;
                            AppLogger.debug("mq", "totalCount :" + totalCount + "  messageList:" + messageList);
                            List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
                            for (int i = 0; i < messageList.size(); i++) {
                                listItems.add(
                                        buildNoticeItem(messageList.get(i)));
                            }

                            listView.loadMoreComplete();
                            if (notices
                                    .size() <= 0 && listItems
                                    .size() <= 0) {
                                listView.setRefreshEnabled(
                                        false);
                                showContent();
                                refreshLayout.setVisibility(
                                        View.VISIBLE);
                                listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                adapter.notifyDataSetChanged();
                            } else {
                                showContent();
                                refreshLayout.setVisibility(
                                        View.GONE);
                                listView.setRefreshEnabled(
                                        true);
                                // Rows already shown and an empty page: the end of the list has
                                // been reached.
                                if (notices
                                        .size() > 0 && listItems
                                        .size() <= 0) {
                                    ToastUtils.makeText("没有更多通知了", 0)
                                            .show();
                                    listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // Load-more is offered only when the table holds at least a
                                    // full page.
                                    if (totalCount < pageSize) {
                                        listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                    } else {
                                        listView.setHasMore();
                                    }
                                    notices.addAll(listItems);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            loaded = true;
                        }
                    }
                });
    }

    /**
     * Fetches the single row that follows the shown ones, to fill the gap left by a delete. An
     * empty result means nothing more remains.
     */
    private void getMySentNoticesAfterDeleted() {
        application.noticeManagerRef.loadMessageList(application.noticeManagerRef.dbHelper.queryMySends(),
                notices.size(), 1, new NoticeDbManager.NoticeListCallback() {
                    @Override
                    public void onListLoaded(int totalCount,
                                             List<NoticeBean> messageList) {
                        MySentNoticeFragment.this.totalCount = totalCount;
                        if (ListUtils.isEmpty(messageList)) {
                            listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                        } else {
                            listView.setHasMore();
                            notices.add(buildNoticeItem(messageList.get(0)));
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }


    /**
     * Removes a row from the local table and from the list only. The server is not called.
     */
    final void removeNoticeAt(int position) {
        listView.closeMenu(position);
        // The item is read by position before removal, so position must still index the visible
        // list.
        Map<String, Object> deleteItem = notices.get(position);
        String msgId = deleteItem.get("msg_id").toString();
        application.noticeManagerRef.dbHelper.deleteMySend(msgId);

        totalCount--;
        notices.remove(deleteItem);

        adapter.notifyDataSetChanged();
        if (totalCount <= pageSize) {
            listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
        }
        if (notices.size() <= 0) {
            listView.setRefreshEnabled(false);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the list in step with other screens. It handles a new notice being sent, read counts
     * changing, and a notice being cancelled.
     */
    private BroadcastReceiver sendReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.prirarix.whistle.send_new_notice")) {
                // The "data" extra must hold a serialized NoticeBean for the action that announces
                // a new notice.
                NoticeBean message = (NoticeBean) intent.getSerializableExtra("data");
                totalCount++;
                // The new row is placed first, then the list is re-sorted newest first by send
                // time.
                notices.add(0, buildNoticeItem(message));
                Collections.sort(notices, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> lhs,
                                       Map<String, Object> rhs) {
                        return (int) (((NoticeBean) rhs.get("msg")).getSend_time() - ((NoticeBean) lhs.get("msg")).getSend_time());
                    }
                });
                adapter.notifyDataSetChanged();

                listView.setRefreshEnabled(true);
                refreshLayout.setVisibility(View.GONE);
                if (totalCount <= pageSize) {
                    listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                } else {
                    listView.setHasMore();
                }
            } else if (intent.getAction().equals("com.prirarix.notice_unread_people_count_changed")) {
                String msgId = intent.getStringExtra("msg_id");
                int unreadCount = intent.getIntExtra("unreadCount", 0);
                // A sendFlag of -1 leaves the current send flag alone. A missing extra reads as 0
                // and is applied.
                int sendFlag = intent.getIntExtra("sendFlag", 0);
                boolean isReceipt = intent.getBooleanExtra("is_receipt", false);
                boolean isMark = intent.getBooleanExtra("is_mark", false);

                Map<String, Object> msgItem = null;
                for (Map<String, Object> item : notices) {
                    if (((String) item.get("msg_id")).equals(msgId)) {
                        msgItem = item;
                        break;
                    }
                }
                if (msgItem != null) {
                    NoticeBean message = (NoticeBean) msgItem
                            .get("msg");
                    // For receipt or mark notices the count goes into the unreceipt counter.
                    // Otherwise it goes into the unread counter. updateUnreadHint reads the same
                    // fields.
                    if (isReceipt || isMark) {
                        message.getReadState().setUnreceipt_count(unreadCount);
                    } else {
                        message.getReadState().setUnread_count(unreadCount);
                    }
                    message.getReadState().setUpdate_time(System.currentTimeMillis());
                    if (sendFlag != -1) {
                        message.setIsSendFlag(sendFlag);
                        msgItem.put(itemKeys[4], message
                                .isScheduleSend());
                    }

                    // The tip is rebuilt, since the scheduled state may have changed with the new
                    // send flag.
                    if (message.isScheduleSend()) {
                        msgItem.put(itemKeys[1], "-2");
                    } else {
                        updateUnreadHint(msgItem, message);
                    }
                    adapter.notifyDataSetChanged();
                }
            } else if (intent.getAction().equals("com.prirarix.whistle.action_notice_is_canceled")) {
                // The total drops whether or not the cancelled notice is on screen.
                totalCount--;
                final String msgId = intent.getStringExtra("msg_id");
                Map<String, Object> msgItem = null;
                for (Map<String, Object> item : notices) {
                    if (((String) item.get("msg_id")).equals(msgId)) {
                        msgItem = item;
                        break;
                    }
                }
                if (msgItem != null) {
                    notices.remove(msgItem);
                    adapter.notifyDataSetChanged();

                    // Refill one row from the table after the cancelled one is removed.
                    application.noticeManagerRef
                            .loadMessageList(application.noticeManagerRef.dbHelper.queryMySends(),
                                    notices.size(), 1, new NoticeDbManager.NoticeListCallback() {
                                @Override
                                public void onListLoaded(int totalCount,
                                                         List<NoticeBean> messageList) {
                                    MySentNoticeFragment.this.totalCount = totalCount;
                                    if (ListUtils.isEmpty(messageList)) {
                                        listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                    } else {
                                        listView.setHasMore();
                                        notices.add(buildNoticeItem(messageList.get(0)));
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });

                    if (totalCount <= pageSize) {
                        listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                    }
                    if (notices.size() <= 0) {
                        refreshLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Opens the screen for publishing a new notice.
     */
    View.OnClickListener publishClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            startActivity(new Intent(context, NoticePublishActivity.class));
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreateView.
        BroadcastUtils.unregisterReceiver(sendReceiver);
    }

    /**
     * Sets the tip text for one row. A mark notice is checked first, then a receipt notice, then
     * the plain unread count. -1 shows the no-data text, 0 shows the all-done text, and a positive
     * count fills the matching string resource.
     */
    private void updateUnreadHint(Map<String, Object> msgItem, NoticeBean message) {
        if (message.isMark()) {
            // 已签阅系列状态
            int unreadCount = message.getReadState().getUnreceipt_count();
            if (unreadCount == -1) {
                msgItem.put(itemKeys[1], "暂无数据");
            } else {
                msgItem.put(itemKeys[1], unreadCount > 0 ? context
                        .getString(R.string.un_mark_tip,
                                unreadCount) : "全部已签阅");
            }
        } else if (message.isReceipt()) {
            // 回复系列状态
            int unreceiptCount = message.getReadState()
                    .getUnreceipt_count();
            if (unreceiptCount == -1) {
                msgItem.put(itemKeys[1], "暂无数据");
            } else {
                msgItem.put(itemKeys[1], unreceiptCount > 0 ? context
                        .getString(R.string.un_receipt_tip,
                                unreceiptCount) : "全部已回复");
            }
        } else {
            // 未读系列状态
            int unreadCount = message.getReadState().getUnread_count();
            if (unreadCount == -1) {
                msgItem.put(itemKeys[1], "暂无数据");
            } else {
                msgItem.put(itemKeys[1], unreadCount > 0 ? context
                        .getString(R.string.unread_tip,
                                unreadCount) : "全部已读");
            }
        }
    }
}
