/*
 * Shows the received-notice list as one flat list of row maps that holds three kinds of rows:
 * single notices, one entry row each for app messages and system messages, and date-section
 * time-bar rows. Rows are loaded in pages from the notice database manager, and broadcasts from
 * elsewhere in the app insert, update or remove rows while the list is on screen. After every
 * change the time bars are stripped and rebuilt from each row's create_time, and then the adapter
 * is notified. Paging offsets count only real rows, so the time bars are subtracted from the list
 * size whenever an offset or a has-more check is computed.
 */
package com.prirarix.whistle.module.notice.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.util.TimeUtils;
import com.prirarix.baselib.widget.RoundTagSpan;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.entity.NoticeContentBean;
import com.prirarix.whistle.common.entity.WxServiceBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.manager.NoticeDbManager;
import com.prirarix.whistle.common.utils.DateFormatUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.MessageTextUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.whistle.module.appmsg.view.AppMessageListActivity;
import com.prirarix.whistle.module.setting.view.NoticeSettingActivity;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyReceivedNoticeFragment extends BaseNoticeListFragment
{
    /**
     * Inflated layout, kept so that setupWxTips can find the tips view after createContentView has
     * run.
     */
    private View rootView;
    /**
     * Adapter over dataList. It picks one of three layouts per row and binds each row's map values
     * to views through the key and view-ID arrays below.
     */
    MultiLayoutAdapter adapter;
    /**
     * Backing rows of the list. Every row carries an Integer "itemType". Notice and entry rows
     * also carry "create_time" (Long), "msg_id" and "msg_type". Time-bar rows carry only their
     * title, and code that reads create_time must first remove them or skip them.
     */
    List<Map<String, Object>> dataList;
    /**
     * The itemType values 0, 1 and 2 match the index in layoutIds of the layout for that row kind.
     */
    private final int TYPE_NOTICE = 0;
    private final int TYPE_TIME_BAR = 1;
    private final int TYPE_APP_ENTRY = 2;
    /**
     * Set by pull-to-refresh so that the next loadHistory reads from offset 0 and replaces the
     * list instead of appending to it.
     */
    boolean reloadAll = false;

    /**
     * Parallel to itemViewIds: the value stored under itemKeys[i] is bound to view itemViewIds[i].
     * "unreadCount" appears twice, so the unread dot and the set-read button both read the one map
     * entry.
     */
    String[] itemKeys = new String[]{
            "noticeTitle", "time", "signature", "unreadCount", "itemClick",
            "imgSign", "fileSign", "activityLocation", "activityTime", "activityPanel",
            "activityLocationPlus", "dividerVisibility", "paddingSignature", "receiptSign",
            "unreadCount", "setReadClick", "deleteClick", "swipeClose"};
    /**
     * Same length and order as itemKeys. notice_item_set_read appears twice, once for its
     * visibility flag and once for its click listener.
     */
    int[] itemViewIds = new int[]{
            R.id.tv_notice_title, R.id.tv_datetime, R.id.tv_notice_signature, R.id.unread_no,
            R.id.container, R.id.img_sign, R.id.file_sign, R.id.activity_location,
            R.id.activity_time, R.id.activity_location_time_panel, R.id.activity_location_plus,
            R.id.v_list_item_divider, R.id.signature_panel, R.id.receipt_sign,
            R.id.notice_item_set_read, R.id.notice_item_set_read, R.id.notice_item_delete,
            R.id.sml_view};


    /**
     * Parallel to entryViewIds for the app/system entry layout, laid out the same way as itemKeys.
     */
    String[] entryKeys = new String[]{
            "title", "time", "content", "unreadCount", "itemClick", "flag_color",
            "unreadCount", "setReadClick", "deleteClick", "swipeClose"};
    int[] entryViewIds = new int[]{
            R.id.tv_notice_title, R.id.tv_datetime, R.id.tv_notice_content, R.id.unread_no,
            R.id.container, R.id.v_app_msg_flag, R.id.notice_item_set_read,
            R.id.notice_item_set_read, R.id.notice_item_delete, R.id.sml_view};

    String[] timeBarKeys = new String[]{"timeTitle"};
    int[] timeBarViewIds = new int[]{R.id.tv_time_bar};
    /**
     * Indexed by itemType and used as the keys of the per-layout key and view-ID maps built in
     * createContentView.
     */
    int[] layoutIds = new int[] {R.layout.item_my_received_notice,
                                 R.layout.item_received_time_bar,
                                 R.layout.item_my_received_app_notice};
    private Context context;
    /**
     * Formats the optional event time of a notice (for example 2021-03-05 14:30) for the
     * activity_time view.
     */
    DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Keeps the attaching activity as the context that every builder, dialog and intent in the
     * fragment uses.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    /**
     * Linear search for the first non-time-bar row whose msg_type equals the argument, or null if
     * there is none. Called with 10086 or 10087 to find the app or system entry row, since
     * buildEntryItem tags entry rows with those types. Time bars are skipped because they have no
     * msg_type.
     */
    private Map<String, Object> findNoticeByMsgType(int msgType) {
        Map<String, Object> retMap = null;
        Iterator<Map<String, Object>> iter = dataList.iterator();
        int iterType, msgType2;
        Map<String, Object> map;
        while (iter.hasNext()) {
            map = iter.next();
            iterType = ((Integer)map.get("itemType")).intValue();
            if (iterType != TYPE_TIME_BAR) {
                msgType2 = ((Integer)map.get("msg_type")).intValue();
                if (msgType2 == msgType) {
                    retMap = map;
                    break;
                }
            }
        }

        return retMap;
    }

    /**
     * Receives the eight notice actions registered in createContentView and edits dataList to
     * match. Every branch that changes rows then rebuilds the time bars and calls
     * notifyDataSetChanged.
     */
    private BroadcastReceiver newReceiver = new BroadcastReceiver()
    {
        // Dispatches on the action string. Each branch reads its payload from the "data" extra,
        // except the cancel branch, which reads "msg_id".
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals("com.prirarix.whistle.notice_received_new"))
            {
                NoticeBean newNotice = (NoticeBean)intent.getSerializableExtra("data");
                // A new notice is newest by definition, so it goes to index 0. refreshTimeBars
                // then removes every bar and reinserts them, which moves the new row under the
                // correct section header.
                dataList.add(0, buildNoticeItem(newNotice));
                refreshTimeBars(false);
                adapter.notifyDataSetChanged();
                if (dataList.size() != 0) {
                    showContent();
                }
                // Pull-to-refresh is only enabled while there is at least one row.
                listView.setRefreshEnabled(dataList.size() > 0);
            }
            else if (action.equals("com.prirarix.whistle.notice_mark_read"))
            {
                String msgId = intent.getStringExtra("data");
                Map<String, Object> noticeData = null;
                if (msgId != null) {
                    for (Map<String, Object> noticeDataSub : dataList) {
                        if (msgId.equals((String)noticeDataSub.get("msg_id"))) {
                            noticeData = noticeDataSub;
                            break;
                        }
                    }
                }
                if (noticeData != null) {
                    // The "unreadCount" value means already read (the binder hides the unread dot
                    // when it is true), so storing true marks the row read without reloading.
                    noticeData.put(itemKeys[3], true);
                    adapter.notifyDataSetChanged();
                }
            }
            else if (action.equals("com.prirarix.whistle.notice_delete"))
            {
                String msgId = intent.getStringExtra("data");
                Map<String, Object> noticeData = null;
                if (msgId != null) {
                    for (Map<String, Object> noticeDataSub : dataList) {
                        if (msgId.equals((String)noticeDataSub.get("msg_id"))) {
                            noticeData = noticeDataSub;
                            break;
                        }
                    }
                }
                if (noticeData != null) {
                    dataList.remove(noticeData);
                    refreshTimeBars(false);
                    adapter.notifyDataSetChanged();
                }
                // After a deletion, one more message is fetched at offset equal to the real row
                // count (for example 10 rows with 3 bars gives offset 7, limit 1). That row is
                // appended so the loaded page keeps its length, and the has-more footer is
                // recomputed against the database total. This runs whether or not the deleted id
                // was found in the list.
                application.noticeManagerRef.loadAllMessages(
                        dataList.size() - countTimeBars(), 1,
                        new NoticeDbManager.NoticeListCallback()
                {
                    @Override
                    public void onListLoaded(int count, List<NoticeBean> list) {
                        // The total from the database is compared with the real row count, time
                        // bars excluded, to choose between has-more and the no-more footer.
                        if (dataList.size() - countTimeBars() < count) {
                            listView.setHasMore();
                        } else {
                            listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                        }

                        if (!ListUtils.isEmpty(list)) {
                            NoticeBean notice = list.get(0);
                            // The fetched row may be an entry placeholder, which needs
                            // buildEntryItem. buildEntryItem can return null, and then nothing is
                            // appended.
                            if (notice.getMsg_type() == 10086 ||
                                notice.getMsg_type() == 10087) {
                                Map<String, Object> map = buildEntryItem(notice.getExtraForEntry());
                                if (map != null) {
                                    dataList.add(map);
                                }
                            } else {
                                dataList.add(buildNoticeItem(notice));
                            }
                            refreshTimeBars(false);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
            else if (action.equals("com.prirarix.whistle.notice_appmsg_entry_update"))
            {
                NoticeBean entryBean = (NoticeBean)intent.getSerializableExtra("data");
                // The old app entry row is dropped first, so at most one app entry row stays in
                // the list after the update.
                Map<String, Object> data = findNoticeByMsgType(10086);
                if (data != null) {
                    dataList.remove(data);
                }
                // A null payload means the entry no longer exists, so the row is only removed.
                // Time bars are not rebuilt in this branch.
                if (entryBean == null) {
                    adapter.notifyDataSetChanged();
                    if (dataList.size() != 0) {
                        showContent();
                    }
                } else {
                    Map<String, Object> noticeMap = buildEntryItem(entryBean.getExtraForEntry());
                    if (noticeMap != null) {
                        dataList.add(noticeMap);
                    }
                    // Bars are removed before sorting because the comparator reads create_time
                    // from both rows and bar rows have none.
                    removeTimeBars();
                    // Sorts newest first, because the rebuilt entry's time can belong anywhere in
                    // the list. Example: times 2000 and 1000 give res = 1000 > 0, so the result is
                    // -1 and the 2000 row comes first. A row without create_time makes the result
                    // 1.
                    Collections.sort(dataList, new Comparator() {
                        @Override
                        public int compare(Object a, Object b) {
                            int cmpResult = 1;
                            if (((Map)a).containsKey("create_time") &&
                                ((Map)b).containsKey("create_time")) {
                                long ctimeA = ((Long) ((Map)a).get("create_time")).longValue();
                                long ctimeB = ((Long) ((Map)b).get("create_time")).longValue();
                                long res = ctimeA - ctimeB;
                                if (res == 0) {
                                    cmpResult = 0;
                                } else if (res > 0) {
                                    cmpResult = -1;
                                } else {
                                    cmpResult = 1;
                                }
                            }
                            return cmpResult;
                        }
                    });
                    // Passing true skips a second removal, since removeTimeBars has just run.
                    refreshTimeBars(true);
                    adapter.notifyDataSetChanged();
                    if (dataList.size() != 0) {
                        showContent();
                    }
                    listView.setRefreshEnabled(dataList.size() > 0);
                }
            }
            else if (action.equals("com.prirarix.whistle.action_notice_system_msg_entry_update"))
            {
                NoticeBean entryBean = (NoticeBean)intent.getSerializableExtra("data");
                // Same flow as the app entry update above, applied to the system entry row, which
                // is tagged 10087.
                Map<String, Object> data = findNoticeByMsgType(10087);
                if (data != null) {
                    dataList.remove(data);
                }
                if (entryBean == null) {
                    adapter.notifyDataSetChanged();
                    if (dataList.size() != 0) {
                        showContent();
                    }
                } else {
                    Map<String, Object> noticeMap = buildEntryItem(entryBean.getExtraForEntry());
                    if (noticeMap != null) {
                        dataList.add(noticeMap);
                    }
                    removeTimeBars();
                    Collections.sort(dataList, new Comparator() {
                        @Override
                        public int compare(Object a, Object b) {
                            int cmpResult = 1;
                            if (((Map)a).containsKey("create_time") &&
                                ((Map)b).containsKey("create_time")) {
                                long ctimeA = ((Long)((Map)a).get("create_time")).longValue();
                                long ctimeB = ((Long)((Map)b).get("create_time")).longValue();
                                long res = ctimeA - ctimeB;
                                if (res == 0) {
                                    cmpResult = 0;
                                } else if (res > 0) {
                                    cmpResult = -1;
                                } else {
                                    cmpResult = 1;
                                }
                            }
                            return cmpResult;
                        }
                    });
                    refreshTimeBars(true);
                    adapter.notifyDataSetChanged();
                    if (dataList.size() != 0) {
                        showContent();
                    }
                    listView.setRefreshEnabled(dataList.size() > 0);
                }
            }
            else if (action.equals("com.prirarix.whistle.notice_appmsg_entry_delete"))
            {
                // Deleting the app entry removes its row and then back-fills one row from the
                // database, using the same offset rule as the notice delete branch.
                Map<String, Object> data = findNoticeByMsgType(10086);
                if (data != null) {
                    dataList.remove(data);
                }
                refreshTimeBars(false);
                adapter.notifyDataSetChanged();
                application.noticeManagerRef.loadAllMessages(
                        dataList.size() - countTimeBars(), 1,
                        new NoticeDbManager.NoticeListCallback() {
                            @Override
                            public void onListLoaded(int count, List<NoticeBean> list) {
                                if (dataList.size() - countTimeBars() < count) {
                                    listView.setHasMore();
                                } else {
                                    listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                                }

                                if (!ListUtils.isEmpty(list)) {
                                    NoticeBean notice = list.get(0);
                                    if (notice.getMsg_type() == 10086 ||
                                        notice.getMsg_type() == 10087) {
                                        Map<String, Object> map = buildEntryItem(notice.getExtraForEntry());
                                        if (map != null) {
                                            dataList.add(map);
                                        }
                                    } else {
                                        dataList.add(buildNoticeItem(notice));
                                    }
                                    refreshTimeBars(false);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                // This check runs right after the asynchronous load is started, so it sees the
                // list before any back-filled row is added.
                if (dataList.isEmpty()) {
                    setLoadingProgress(0);
                }
                listView.setRefreshEnabled(dataList.size() > 0);
            }
            else if (action.equals("com.prirarix.whistle.action_notice_system_msg_entry_delete"))
            {
                // Mirror of the app entry delete branch for the system entry row.
                Map<String, Object> data = findNoticeByMsgType(10087);
                if (data != null) {
                    dataList.remove(data);
                }
                refreshTimeBars(false);
                adapter.notifyDataSetChanged();
                application.noticeManagerRef.loadAllMessages(
                        dataList.size() - countTimeBars(), 1,
                        new NoticeDbManager.NoticeListCallback() {
                    @Override
                    public void onListLoaded(int count, List<NoticeBean> list) {
                        if (dataList.size() - countTimeBars() < count) {
                            listView.setHasMore();
                        } else {
                            listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                        }

                        if (!ListUtils.isEmpty(list)) {
                            NoticeBean notice = list.get(0);
                            if (notice.getMsg_type() == 10086 ||
                                notice.getMsg_type() == 10087) {
                                Map<String, Object> map = buildEntryItem(notice.getExtraForEntry());
                                if (map != null) {
                                    dataList.add(map);
                                }
                            } else {
                                dataList.add(buildNoticeItem(notice));
                            }
                            refreshTimeBars(false);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                if (dataList.isEmpty()) {
                    setLoadingProgress(0);
                }
                listView.setRefreshEnabled(dataList.size() > 0);
            }
            else if (action.equals("com.prirarix.whistle.action_notice_is_canceled")) {
                // A canceled notice is matched by the "msg_id" extra. Unlike the delete branch,
                // the back-fill load runs only when a row was actually removed.
                String msgId = intent.getStringExtra("msg_id");
                Map<String, Object> noticeData = null;
                if (msgId != null) {
                    for (Map<String, Object> noticeDataSub : dataList) {
                        if (msgId.equals((String)noticeDataSub.get("msg_id"))) {
                            noticeData = noticeDataSub;
                            break;
                        }
                    }
                }
                if (noticeData != null) {
                    dataList.remove(noticeData);
                    refreshTimeBars(false);
                    adapter.notifyDataSetChanged();

                    application.noticeManagerRef.loadAllMessages(
                            dataList.size() - countTimeBars(), 1,
                            new NoticeDbManager.NoticeListCallback()
                    {
                        @Override
                        public void onListLoaded(int count, List<NoticeBean> list) {
                            if (dataList.size() - countTimeBars() < count) {
                                listView.setHasMore();
                            } else {
                                listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                            }

                            if (!ListUtils.isEmpty(list)) {
                                NoticeBean notice = list.get(0);
                                if (notice.getMsg_type() == 10086 ||
                                    notice.getMsg_type() == 10087) {
                                    Map<String, Object> map = buildEntryItem(notice.getExtraForEntry());
                                    if (map != null) {
                                        dataList.add(map);
                                    }
                                } else {
                                    dataList.add(buildNoticeItem(notice));
                                }
                                refreshTimeBars(false);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    if (dataList.isEmpty()) {
                        setLoadingProgress(0);
                    }
                }
                listView.setRefreshEnabled(dataList.size() > 0);
            }
        }
    };

    /**
     * Builds the list UI, wires the adapter, paging and refresh, starts the first load and
     * registers the broadcast receiver. The receiver stays registered until onDestroy.
     */
    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup pager)
    {
            rootView = inflater.inflate(R.layout.notice_history_layout, null);
            loadingView = (WhistleLoadingView) rootView.findViewById(R.id.fragment_loading);
            loadingView.setEmptyIcon(R.drawable.icon_my_received_notice_empty);
            loadingView.setEmptyTitle(R.string.notice_received_list_is_null);
            listView = (FanrRefreshListView) rootView.findViewById(R.id.notice_list_history);
            // A fully transparent selector, so tapping a row draws no highlight.
            listView.setSelector(new ColorDrawable(0));

            // Maps each layout resource ID to its key array and view-ID array, so the adapter can
            // bind whichever layout a row uses.
            Map<Integer, String[]> keysMap = new HashMap<Integer, String[]>();
            keysMap.put(Integer.valueOf(layoutIds[0]), itemKeys);
            keysMap.put(Integer.valueOf(layoutIds[1]), timeBarKeys);
            keysMap.put(Integer.valueOf(layoutIds[2]), entryKeys);

            Map<Integer, int[]> viewIdsMap = new HashMap<Integer, int[]>();
            viewIdsMap.put(Integer.valueOf(layoutIds[0]), itemViewIds);
            viewIdsMap.put(Integer.valueOf(layoutIds[1]), timeBarViewIds);
            viewIdsMap.put(Integer.valueOf(layoutIds[2]), entryViewIds);

            // dataList must be created before the adapter and before loadHistory and the receiver,
            // which all use this same list instance.
            dataList = new ArrayList<Map<String, Object>>();
            // Density-scaled sizes of 60 and 30 are handed to the adapter. For example, density
            // 2.0 gives 120 and 60 pixels.
            int delWidth = (int)(WhistleUtils.getDensity(context) * 60);
            int delHeight = (int)(WhistleUtils.getDensity(context) * 30);
            adapter = new MultiLayoutAdapter(context, dataList, layoutIds, keysMap, viewIdsMap, delWidth, delHeight);
            // Custom binding for views whose map value is a flag rather than text. bind reports
            // whether this binder handled the view. Most flags mean hide or mark read when true,
            // so the visibility mapping is reversed for several views.
            adapter.viewBinder = new MultiLayoutAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, Object textRepresentation) {
                    boolean bind = false;
                    // Value true (read) makes the dot INVISIBLE rather than GONE, so the row
                    // layout does not shift.
                    if (view.getId() == R.id.unread_no) {
                        Boolean unreadCountReader = (Boolean)data;
                        view.setVisibility(unreadCountReader.booleanValue() ? View.INVISIBLE : View.VISIBLE);
                        bind = true;
                    } else if (view.getId() == R.id.img_sign) {
                        boolean checkValue = ((Boolean)data).booleanValue();
                        view.setVisibility(checkValue ? View.GONE : View.VISIBLE);
                        bind = true;
                    } else if (view.getId() == R.id.file_sign) {
                        boolean checkValue = ((Boolean)data).booleanValue();
                        view.setVisibility(checkValue ? View.GONE : View.VISIBLE);
                        bind = true;
                    } else if (view.getId() == R.id.receipt_sign) {
                        boolean checkValue = ((Boolean)data).booleanValue();
                        view.setVisibility(checkValue ? View.VISIBLE : View.GONE);
                        bind = true;
                    } else if (view.getId() == R.id.activity_location) {
                        boolean checkValue = ((data != null) && !TextUtils.isEmpty(data.toString()));
                        view.setVisibility(checkValue ? View.VISIBLE : View.GONE);
                    } else if (view.getId() == R.id.activity_time) {
                        boolean checkValue = ((data != null) && !TextUtils.isEmpty(data.toString()));
                        view.setVisibility(checkValue ? View.VISIBLE : View.GONE);
                    } else if (view.getId() == R.id.activity_location_time_panel) {
                        if (data instanceof Boolean) {
                            boolean checkValue = ((Boolean)data).booleanValue();
                            view.setVisibility(checkValue ? View.INVISIBLE : View.VISIBLE);
                            bind = true;
                        }
                    } else if (view.getId() == R.id.activity_location_plus) {
                        if (data instanceof Boolean) {
                            boolean checkValue = ((Boolean)data).booleanValue();
                            view.setVisibility(checkValue ? View.GONE : View.VISIBLE);
                            bind = true;
                        }
                    } else if (view.getId() == R.id.v_list_item_divider) {
                        if (data instanceof Boolean) {
                            boolean checkValue = ((Boolean)data).booleanValue();
                            view.setVisibility(checkValue ? View.VISIBLE : View.GONE);
                        }
                    } else if (view.getId() == R.id.signature_panel) {
                        if (data instanceof Boolean) {
                            boolean checkValue = ((Boolean)data).booleanValue();
                            if (checkValue) {
                                view.setPadding(0, 0, 0, 0);
                            } else {
                                view.setPadding(0, UiUtils.dpToPx(context, 8.0f), 0, 0);
                            }
                            bind = true;
                        }
                    } else if (view.getId() == R.id.v_app_msg_flag) {
                        if (data instanceof Boolean) {
                            boolean checkValue = ((Boolean)data).booleanValue();
                            if (checkValue) {
                                view.setBackgroundColor(context.getResources().getColor(R.color.message_flag_system_color));
                            } else {
                                view.setBackgroundColor(context.getResources().getColor(R.color.message_flag_app_color));
                            }
                            bind = true;
                        }
                    } else if (view.getId() == R.id.notice_item_set_read) {
                        if (data instanceof Boolean) {
                            boolean checkValue = ((Boolean)data).booleanValue();
                            view.setVisibility(checkValue ? View.GONE : View.VISIBLE);
                            bind = true;
                        }
                    } else if (view.getId() == R.id.sml_view) {
                        if (data instanceof Boolean) {
                            ((SwipeMenuLayout)view).quickClose();
                            bind = true;
                        }
                    }
                    return bind;
                }
            };
            listView.setAdapter(adapter);
            listView.setLoadMoreListener(new FanrRefreshListView.LoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // The page load is delayed by 500 ms and then read from offset equal to the
                    // current real row count.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadHistory();
                        }
                    }, 500);
                }
            });
            // First page load. The adapter is already attached, so the results show as soon as the
            // callback fires.
            loadHistory();
            bindEmptyAction();
            listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // WhistleUtils.runAfterCheck decides whether the runnable runs. When it does,
                    // the reload starts from offset 0 and replaces the list.
                    WhistleUtils.runAfterCheck(context, new Runnable() {
                        @Override
                        public void run() {
                            reloadAll = true;
                            loadHistory();
                        }
                    });
                }
            });
            setupListScroll(listView);

            // The receiver must be registered after dataList and adapter exist, because onReceive
            // uses both without null checks.
            BroadcastUtils.registerReceiver(newReceiver, "com.prirarix.whistle.notice_delete",
                    "com.prirarix.whistle.notice_received_new",
                    "com.prirarix.whistle.notice_mark_read", "com.prirarix.whistle.notice_appmsg_entry_update",
                    "com.prirarix.whistle.notice_appmsg_entry_delete",
                    "com.prirarix.whistle.action_notice_system_msg_entry_update",
                    "com.prirarix.whistle.action_notice_system_msg_entry_delete",
                    "com.prirarix.whistle.action_notice_is_canceled");
        return rootView;
    }

    /**
     * Opens the publish screen. It is reused as the action of the empty view.
     */
    View.OnClickListener publishClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // publish
            Intent intent = new Intent(context, NoticePublishActivity.class);
            context.startActivity(intent);
        }
    };

    /**
     * Tapping the empty-state view opens the publish screen. The retry action does nothing.
     */
    protected final void bindEmptyAction() {
        setLoadingListener(new WhistleLoadingView.ActionListener() {
            @Override
            public void onRetryClick() {

            }

            @Override
            public void onEmptyClick(View view) {
                publishClick.onClick(view);
            }
        });
    }

    /**
     * Loads up to 45 messages from the database and appends them to the list, or replaces the
     * whole list when reloadAll is set. The offset excludes time-bar rows, because those do not
     * exist in the database.
     */
    void loadHistory() {
        final int timeBarCounts = countTimeBars();
        NoticeDbManager dbManager = application.noticeManagerRef;
        int offset;
        if (reloadAll) {
            offset = 0;
        } else {
            // Example: 12 rows of which 3 are time bars gives offset 9.
            offset = dataList.size() - timeBarCounts;
        }
        dbManager.loadAllMessages(offset, 45,
                new NoticeDbManager.NoticeListCallback() {

            @Override
            public void onListLoaded(int count, List<NoticeBean> list) {
                List<Map<String, Object>> addItems = new ArrayList<Map<String, Object>>();
                NoticeBean notice;
                Map<String,Object> map;
                int msgType;
                for (int i = 0; i < list.size(); i++) {
                    notice = list.get(i);
                    msgType = notice.getMsg_type();
                    // Entry placeholders are deduplicated. When the list already has that entry
                    // row and this is an append, the new one is skipped. On a full reload it is
                    // kept, because the old list is cleared below.
                    if (10086 == msgType || 10087 == msgType) {
                        if (10086 == msgType &&
                            findNoticeByMsgType(10086) != null) {
                            // ignore
                            if (reloadAll) {
                                // add
                                map = buildEntryItem(notice.getExtraForEntry());
                                if (map != null) {
                                    addItems.add(map);
                                }
                            }
                        } else if (10087 == msgType &&
                            findNoticeByMsgType(10087) != null) {
                            // ignore
                            if (reloadAll) {
                                // add
                                map = buildEntryItem(notice.getExtraForEntry());
                                if (map != null) {
                                    addItems.add(map);
                                }
                            }
                        } else {
                            map = buildEntryItem(notice.getExtraForEntry());
                            if (map != null) {
                                addItems.add(map);
                            }
                        }
                    } else {
                        // Any other message type becomes a normal notice row.
                        addItems.add(buildNoticeItem(notice));
                    }
                }

                // Clearing happens only after the page has been built, so the duplicate checks
                // above still saw the old rows.
                if (reloadAll) {
                    reloadAll = false;
                    dataList.clear();
                }
                dataList.addAll(addItems);

                refreshTimeBars(false);
                adapter.notifyDataSetChanged();
                listView.setRefreshEnabled(dataList.size() > 0);
                // Time-bar rows are left out of dataList.size() when it is compared with the
                // database total count.
                if (dataList.size() - countTimeBars() < count) {
                    listView.setHasMore();
                } else {
                    listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                }
                // Ends the pull-to-refresh spinner whether the load came from refresh, from paging
                // or from the first load.
                listView.stopRefresh();

                // With no rows at all, the base class gets progress 0.
                if (dataList.size() <= 0 && addItems.size() <= 0) {
                    setLoadingProgress(0);
                }
            }
        });
    }

    /**
     * Inserts a time-bar row at the top of every run of rows that share a TimeUtils section, and
     * sets each row's divider flag. Pass true only when bars are already gone, since every row's
     * create_time is read.
     */
    private void refreshTimeBars(boolean retainTimeBars) {
        if (!ListUtils.isEmpty(dataList)) {
            if (!retainTimeBars) {
                removeTimeBars();
            }
            TimeUtils.TimeSortedType type, lastType;
            // Walks from the end toward the start, so an inserted bar only shifts rows that have
            // already been handled. Example: [A today, B today, C yesterday] gives [bar today, A,
            // B, bar yesterday, C], with B's divider off and A's on.
            for (int i = dataList.size() - 1; i >= 0; i--) {
                type = TimeUtils.getSortedType(
                    ((Long)dataList.get(i).get("create_time")).longValue()
                );
                if (i == 0) {
                    // The first row always gets a header.
                    dataList.add(i, createTimeBar(type));
                } else {
                    Map<String, Object> notice = dataList.get(i - 1);
                    lastType = TimeUtils.getSortedType(
                        ((Long)notice.get("create_time")).longValue()
                    );
                    if (type != lastType) {
                        dataList.add(i, createTimeBar(type));
                        // Row i-1 is the last row of the previous section, so its divider is
                        // hidden above the new bar.
                        notice.put(itemKeys[11], false);
                    } else {
                        notice.put(itemKeys[11], true);
                    }
                }
            }
        }
    }

    /**
     * Walks backward so that removing index i does not skip the next element. Null rows are
     * skipped.
     */
    private void removeTimeBars() {
        // remove time_bar first
        Map<String, Object> item;
        int itemType;
        for (int i = dataList.size() - 1; i >= 0; i--) {
            item = dataList.get(i);
            if (item == null) {
                continue;
            }
            itemType = ((Integer)item.get("itemType")).intValue();
            if (itemType == TYPE_TIME_BAR) {
                dataList.remove(i);
            }
        }
    }

    /**
     * Builds a header row whose text comes from the section type's string resource.
     */
    private Map<String, Object> createTimeBar(TimeUtils.TimeSortedType type) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(timeBarKeys[0], context.getString(type.getTextResId()));
        map.put("itemType", TYPE_TIME_BAR);

        return map;
    }

    /**
     * Number of time-bar rows. Callers subtract it from dataList.size() to get the real message
     * count used for offsets and has-more checks.
     */
    private int countTimeBars() {
        Map<String, Object> item;
        int itemType;
        int timeBarCount = 0;
        for (int i = dataList.size() - 1; i >= 0; i--) {
            item = dataList.get(i);
            itemType = ((Integer)item.get("itemType")).intValue();
            if (itemType == TYPE_TIME_BAR) {
                timeBarCount++;
            }
        }
        return timeBarCount;
    }

    /**
     * Turns a NoticeBean into a notice row. The JSON content is parsed with Gson, and if parsing
     * throws, an empty NoticeContentBean is used so the row can still be built. The listeners
     * capture the row map itself, which is how later clicks find and remove this row.
     */
    private Map<String, Object> buildNoticeItem(final NoticeBean notice) {
        final Map<String, Object> map = new HashMap<String, Object>();
        NoticeContentBean content;
        try {
            content = WhistleUtils.gson
                    .fromJson(notice.getMsg_content(), NoticeContentBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            content = new NoticeContentBean();
        }
        map.put("create_time", notice.getSend_time());
        map.put("msg_id", notice.getMsg_id());
        map.put("msg_type", notice.getMsg_type());
        map.put(itemKeys[0], notice.getTitle().trim());
        map.put(itemKeys[1], DateFormatUtils.formatTime(notice.getSend_time()));
        map.put(itemKeys[2], MessageTextUtils.formatSignature(context,
                content.getSignature()));
        map.put(itemKeys[3], notice.isRead());
        // A 1000 ms ContinuousClickListener guards the detail screen. The notice goes as JSON in
        // "message", with "canStore" set to true.
        map.put(itemKeys[4], new ContinuousClickListener(1000) {
            @Override
            public void onContinuousClick(View v) {
                Intent intent = new Intent(context, NoticeDetailActivity.class);
                intent.putExtra("message", WhistleUtils.gson.toJson(notice));
                intent.putExtra("canStore", true);
                context.startActivity(intent);
            }
        });
        // These store whether the image and file lists are empty, and the binder hides the signs
        // when the value is true.
        map.put(itemKeys[5], content.getImg_path().isEmpty());
        map.put(itemKeys[6], content.getFile().isEmpty());
        if (!TextUtils.isEmpty(content.getLocation())) {
            // The location text gets a "[" prefix.
            map.put(itemKeys[7], "[" + content.getLocation());
        } else {
            map.put(itemKeys[7], "");
        }
        if (content.getTime() > 0) {
            map.put(itemKeys[8], timeFormat.format(content.getTime()));
        } else {
            map.put(itemKeys[8], "");
        }
        // The panel is hidden only when there is no location and the event time is exactly 0.
        boolean isPanelHide = TextUtils.isEmpty(content.getLocation()) &&
                content.getTime() == 0;
        map.put(itemKeys[9], isPanelHide);
        map.put(itemKeys[10], TextUtils.isEmpty(content.getLocation()));
        map.put("itemType", TYPE_NOTICE);
        map.put(itemKeys[11], true);
        map.put(itemKeys[12], isPanelHide);
        application.databaseHelperRef.isLegacyMode();
        map.put(itemKeys[13], notice.getIs_receipt() == 2);
        // Same key as itemKeys[3], so this writes the same read flag again.
        map.put(itemKeys[14], notice.isRead());
        map.put(itemKeys[15], new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                // The type is read from the map at click time. For ordinary notices the row is
                // marked read through the manager.
                int type = ((Integer)map.get("msg_type")).intValue();
                if (type == 10086) {
                    // app msg
                    application.noticeManagerRef.clearAppMessages();
                    adapter.notifyDataSetChanged();
                } else if (type == 10087) {
                    // system msg
                    application.noticeManagerRef.clearSystemMessages();
                    adapter.notifyDataSetChanged();
                } else {
                    String id = map.get("msg_id").toString();
                    application.noticeManagerRef.markNoticeRead(id);
                    adapter.notifyDataSetChanged();
                    // The unread summary is refreshed only when the item was unread before.
                    if (!(Boolean)map.get(itemKeys[3])) {
                        application.noticeManagerRef.notifyUnreadChanged();
                    }
                }
            }
        });
        // Delete for an ordinary notice removes it from the database and from collections, drops
        // the row, rebuilds the time bars, refreshes the unread summary if the row was unread, and
        // logs count event "027".
        map.put(itemKeys[16], new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                int type = ((Integer)map.get("msg_type")).intValue();
                if (type == 10086) {
                    // app msg
                    showClearEntryDialog(false);
                } else if (type == 10087) {
                    // system msg
                    showClearEntryDialog(true);
                } else {
                    String id = map.get("msg_id").toString();
                    application.noticeManagerRef.deleteNotice(id);
                    application.noticeManagerRef.uncollectNotice(id);
                    dataList.remove(map);
                    refreshTimeBars(false);
                    adapter.notifyDataSetChanged();
                    if (!(Boolean)map.get(itemKeys[3])) {
                        application.noticeManagerRef.notifyUnreadChanged();
                    }
                    if (dataList.isEmpty()) {
                        setLoadingProgress(0);
                    }
                    StatisticsUtils.onCountEvent(context, "027", StatisticsUtils.buildDomainParams());
                }
            }
        });
        // Always true, so each rebind closes the swipe menu.
        map.put(itemKeys[17], true);

        return map;
    }

    /**
     * Builds the app or system entry row from an EntryEntity, where entryType 1 means system. The
     * row summarizes the entry's related message and uses the entry layout. Returns null when
     * there is no related message, and callers skip the row in that case.
     */
    private Map<String, Object> buildEntryItem(final NoticeBean.EntryEntity entity) {
        final Map<String, Object> map = new HashMap<String, Object>();
        final boolean isSystemEntry = (entity.entryType == 1);
        NoticeContentBean content;
        try {
            content = WhistleUtils.gson
                    .fromJson(entity.relatedAppMessage.getMsg_content(), NoticeContentBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            content = new NoticeContentBean();
        }
        if (entity.relatedAppMessage == null) {
            return null;
        }

        map.put("create_time", entity.relatedAppMessage.getSend_time());
        map.put("msg_id", entity.relatedAppMessage.getMsg_id());
        map.put("msg_type", isSystemEntry ? 10087 : 10086);
        // The app name is used only for app entries that have app info, and otherwise becomes an
        // empty string.
        String appName = isSystemEntry || entity.relatedAppMessage.getApp_info() == null ? null : entity.relatedAppMessage.getApp_info().getApp_name();
        if (appName == null) {
            appName = "";
        }
        map.put(entryKeys[0], isSystemEntry ?
                context.getString(R.string.system_msg_entry_name) :
                context.getString(R.string.app_msg_entry_name));
        map.put(entryKeys[1], DateFormatUtils.formatTime(
                entity.relatedAppMessage.getSend_time()));
        String title = entity.relatedAppMessage.getTitle();
        // The app entry reads "appName: title". The system entry reads "title: " followed by the
        // first content message, or nothing if the message list is empty.
        String bodyLabel = appName + ": " + title;
        String bodyLabel2 = title + ": " + (ListUtils.isEmpty(content.getMessage()) ? "" : content.getMessage().get(0));
        final SpannableStringBuilder builder =
                new SpannableStringBuilder(isSystemEntry ? bodyLabel2 : bodyLabel);
        RoundTagSpan span = new RoundTagSpan(
                0xFFFFFF,
                0);
        builder.setSpan(span, 0, isSystemEntry ? bodyLabel2.length() : bodyLabel.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        map.put(entryKeys[2], isSystemEntry ? bodyLabel2 : bodyLabel);
        // The entry counts as read when its unreadCount is 0, and that one flag drives both the
        // unread dot and the set-read button.
        map.put(entryKeys[3], entity.unreadCount == 0);
        map.put(entryKeys[4], new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system message list or the app message list, depending on the entry
                // type.
                Intent intent = new Intent(context,
                        isSystemEntry ? SystemMessagesActivity.class : AppMessageListActivity.class);
                context.startActivity(intent);
            }
        });
        map.put(entryKeys[5], isSystemEntry);
        map.put(entryKeys[6], entity.unreadCount == 0);
        // Entry rows always carry type 10086 or 10087, so set-read clears all app messages or all
        // system messages.
        map.put(entryKeys[7], new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                int type = ((Integer)map.get("msg_type")).intValue();
                if (type == 10086) {
                    // app msg
                    application.noticeManagerRef.clearAppMessages();
                    adapter.notifyDataSetChanged();
                } else if (type == 10087) {
                    // system msg
                    application.noticeManagerRef.clearSystemMessages();
                    adapter.notifyDataSetChanged();
                } else {
                    String id = map.get("msg_id").toString();
                    application.noticeManagerRef.markNoticeRead(id);
                    adapter.notifyDataSetChanged();
                    if (!(Boolean)map.get(itemKeys[3])) {
                        application.noticeManagerRef.notifyUnreadChanged();
                    }
                }
            }
        });
        // Deleting an entry first asks for confirmation through showClearEntryDialog.
        map.put(entryKeys[8], new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                int type = ((Integer)map.get("msg_type")).intValue();
                if (type == 10086) {
                    // app msg
                    showClearEntryDialog(false);
                } else if (type == 10087) {
                    // system msg
                    showClearEntryDialog(true);
                } else {
                    String id = map.get("msg_id").toString();
                    application.noticeManagerRef.deleteNotice(id);
                    application.noticeManagerRef.uncollectNotice(id);
                    dataList.remove(map);
                    refreshTimeBars(false);
                    adapter.notifyDataSetChanged();
                    if (!(Boolean)map.get(itemKeys[3])) {
                        application.noticeManagerRef.notifyUnreadChanged();
                    }
                    if (dataList.isEmpty()) {
                        setLoadingProgress(0);
                    }
                    StatisticsUtils.onCountEvent(context, "027", StatisticsUtils.buildDomainParams());
                }
            }
        });
        map.put(entryKeys[9], true);
        map.put("itemType", TYPE_APP_ENTRY);

        return map;
    }

    /**
     * Confirmation dialog. Pressing OK clears the system entry or the app entry through the
     * manager and then refreshes the unread summary. Cancel has no listener.
     */
    private void showClearEntryDialog(final boolean isSystem) {
        WhistleUtils.showCenterDialog(context, R.string.hint,
                isSystem ? R.string.ack_delete_all_system_msg : R.string.ack_delete_all_app_msg,
                R.string.ok, R.string.cancel, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSystem) {
                    application.noticeManagerRef.clearSystemMessageEntry();
                    application.noticeManagerRef.notifyUnreadChanged();
                } else {
                    application.noticeManagerRef.clearAppMessageEntry();
                    application.noticeManagerRef.notifyUnreadChanged();
                }
            }
        }, null);
    }

    /** 加 上微信提醒 */
    public final void setupWxTips() {
        // Both buttons hide the tip and store the guide flag, so the tip is not offered again. The
        // set button also opens notice settings.
        final View tipsView = rootView.findViewById(R.id.wx_tips);
        tipsView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipsView.setVisibility(View.GONE);
                PreferenceUtils.putBoolean("key_wx_service_tips_guide_flag", true);
            }
        });
        tipsView.findViewById(R.id.btn_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipsView.setVisibility(View.GONE);
                PreferenceUtils.putBoolean("key_wx_service_tips_guide_flag", true);
                startActivity(new Intent(context, NoticeSettingActivity.class));
            }
        });
        // The tip stays hidden when the cloud config flag is 0 or the guide flag is already
        // stored. Otherwise the server is asked about the binding, and the tip is shown only if it
        // is not bound.
        if (application.cloudConfig.getSet_flag() == 0) {
            tipsView.setVisibility(View.GONE);
        } else if (PreferenceUtils.getBoolean("key_wx_service_tips_guide_flag", false)) {
            tipsView.setVisibility(View.GONE);
        } else {
            WhistleHttpApi.getInstance()
                    .getQRCode(new HttpCallback<DataObject<WxServiceBean>>() {

                        @Override
                        public void onResponse(HttpResponse2<DataObject<WxServiceBean>> response) {
                            // If the response has no data, the tip keeps whatever visibility it
                            // already had.
                            if (response.data != null) {
                                WxServiceBean data = response.data.getData();
                                if (data != null) {
                                    if (data.hasBind()) {
                                        tipsView.setVisibility(View.GONE);
                                    } else {
                                        tipsView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Rebinding every row closes open swipe menus, because each row stores swipeClose = true.
     */
    @Override
    public final void deselect() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Page-start and page-end events are reported to MobclickAgent under the class's simple name.
     */
    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName()); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    /**
     * Unregisters the receiver that createContentView registered, so broadcasts stop editing
     * dataList after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BroadcastUtils.unregisterReceiver(newReceiver);
    }
}
