/*
 * Shows a paged list of the people who have read, or not yet read, a sent notice, with readedMode
 * choosing which list. createContentView takes the notice and its shared MsgReadState from the
 * hosting SendedNoticeDetailActivity, builds a MultiLayoutAdapter over itemList and starts the
 * first page load. Each server response passes through getReadList or getUnreadList into
 * handleLoadResult, which updates the shared read state, clears the list on refresh, then appends
 * rows or picks an empty page. In unread mode the server's SMS status drives a button panel that
 * offers a countdown with cancel, or a switch between the failed-SMS list and the cached userList.
 * The refreshing flag links loadData and handleLoadResult: it forces offset 0 and makes the next
 * result replace the list.
 */
package com.prirarix.whistle.module.notice.view;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.util.TimeUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.MsgReadState;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.feedback.FeedbackConfig;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.listener.CallClickListener;
import com.prirarix.whistle.common.listener.EaseLoginClickListener;
import com.prirarix.whistle.common.utils.CallbackCountDownTimer;
import com.prirarix.whistle.common.utils.Constants;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hosting context must be a SendedNoticeDetailActivity, because createContentView casts it to
 * read the notice and read state.
 */
public class ReadPeopleListFragment extends BaseReadFragment {
    protected SendedNoticeDetailActivity activity;
    protected NoticeBean notice;
    /**
     * Holds the activity's own MsgReadState object, not a copy, so the counts and update time
     * written here are also seen by the activity.
     */
    protected MsgReadState readState;
    FanrRefreshListView listView;
    MultiLayoutAdapter adapter;
    /**
     * Backs the adapter: one map per row, keyed by itemKeys. Changes only show after
     * adapter.notifyDataSetChanged().
     */
    protected List<Map<String, Object>> itemList;
    /**
     * true lists readers, false lists unread receivers. The no-argument constructor leaves it
     * false.
     */
    protected boolean readedMode = false;
    /** 已加载的成员列表，从短信失败名单切回时显示 */
    private List<UserBean> userList = new ArrayList<UserBean>();
    /**
     * Set to true before a load whose result should replace the list. handleLoadResult clears the
     * rows and sets it back to false, and while it is true the request offset is 0.
     */
    protected boolean refreshing = false;
    private WhistleLoadingView loadingView;
    protected TextView totalCountView;
    /**
     * Starts at 1 and is replaced by the server's isSendFlag. A value of 0 selects the
     * scheduled-notice empty page in handleLoadResult.
     */
    protected int sendFlag = 1;
    TextView smsButton;
    private View smsButtonPanel;
    /**
     * At most one countdown runs at a time. It is cancelled before a new one is made, after a
     * successful SMS cancel, and in onDestroy.
     */
    private CallbackCountDownTimer countDownTimer;

    public ReadPeopleListFragment() {
    }

    public ReadPeopleListFragment(boolean readedMode) {
        this.readedMode = readedMode;
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Must run before any other step, since notice and readState, which updateTotalCount
        // needs, come from the activity.
        activity = (SendedNoticeDetailActivity) this.context;
        notice = activity.notice;
        readState = activity.msgReadState;

        View rootView = LayoutInflater.from(context).inflate(R.layout.fragment_read_people_list, null);
        totalCountView = (TextView) rootView.findViewById(R.id.total_count);
        smsButton = (TextView) rootView.findViewById(R.id.tv_sms_btn);
        smsButtonPanel = rootView.findViewById(R.id.sms_btn_panel);

        // totalCountView must be found first, because updateTotalCount writes into it straight
        // away.
        updateTotalCount();

        loadingView = (WhistleLoadingView) rootView.findViewById(R.id.loading_view);
        loadingView.hideFailedImage();
        initListView(rootView);

        // Retry goes through onRefresh, so the reload starts at offset 0 and shows network errors.
        setLoadingListener(new WhistleLoadingView.ActionListener() {
            @Override
            public void onRetryClick() {
                ReadPeopleListFragment.this.onRefresh();
            }

            @Override
            public void onEmptyClick(View view) {
            }
        });

        // The first load counts as a refresh: offset 0, and handleLoadResult calls
        // activity.onLoadFinished. showError is false, so an offline start shows no toast.
        refreshing = true;
        loadData(false);

        return rootView;
    }

    /**
     * Shows counts only after at least one successful load, which sets update_time to the current
     * time. Negative server counts are clamped, so an unread_count of -1 shows as 0. Before any
     * load it shows a fixed placeholder text.
     */
    protected void updateTotalCount() {
        if (readState.getUpdate_time() > 0) {
            int readedCount, unreadCount;
            if (readedMode) {
                readedCount = Math.max(0, readState.getReaded_count());
                totalCountView.setText(context.getString(R.string.total_count, readedCount));
            } else {
                unreadCount = Math.max(readState.getUnread_count(), 0);
                totalCountView.setText(context.getString(R.string.total_count, unreadCount));
            }
        } else {
            totalCountView.setText("暂无数据");
        }
    }

    /**
     * itemKeys and itemViewIds are parallel arrays: key i binds to view id i. R.id.call appears
     * three times (click listener, UserBean for enabling, Boolean for visibility), and the
     * viewBinder tells the last two apart by the type of the data.
     */
    private String[] itemKeys = {"head", "name", "item_click", "private_msg_click", "call_click",
            "call_enable", "private_msg_visible", "call_visible", "sms_failed"};
    private int[] itemViewIds = {R.id.head, R.id.name, R.id.container, R.id.primate_msg, R.id.call,
            R.id.call, R.id.primate_msg, R.id.call, R.id.icon_sms_failed};

    /**
     * Packs the notice id, its mark and receipt flags, the unread count and the send flag into a
     * Bundle, and sends it as a broadcast under the notice-unread-count action.
     */
    protected final void broadcastCountChanged(int unreadCount, int sendFlag) {
        Bundle extras = new Bundle();
        extras.putString("msg_id", activity.notice.getMsg_id());
        extras.putBoolean("is_mark", notice.isMark());
        extras.putBoolean("is_receipt", notice.isReceipt());
        extras.putInt("unreadCount", unreadCount);
        extras.putInt("sendFlag", sendFlag);
        BroadcastUtils.sendBroadcast("com.prirarix.notice_unread_people_count_changed", extras);
    }

    /**
     * Sets up one row layout and binds its keys and view ids. The two dp values (40 and 20) are
     * passed to the adapter as given.
     */
    private void initListView(View rootView) {
        itemList = new ArrayList<Map<String, Object>>();
        Map<Integer, String[]> keys = new HashMap<Integer, String[]>();
        keys.put(R.layout.item_list_read_people, itemKeys);
        Map<Integer, int[]> ids = new HashMap<Integer, int[]>();
        ids.put(R.layout.item_list_read_people, itemViewIds);
        adapter = new MultiLayoutAdapter(this.context, itemList,
                new int[]{R.layout.item_list_read_people}, keys, ids,
                UiUtils.dpToPx(context, 40), UiUtils.dpToPx(this.context,20));
        // Returns true when it has bound the view itself and false to leave the adapter's default
        // binding. The call button is enabled if the user has either a mobile or a landline
        // number. The message and call buttons are shown or hidden from Boolean values.
        adapter.viewBinder = new MultiLayoutAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object itemData, Object bizData) {
                if (view.getId() == R.id.head) {
                    CustomHeadView head = (CustomHeadView) view;
                    head.setUser((UserBean)itemData);
                    return true;
                } else if (view.getId() == R.id.call && itemData instanceof UserBean) {
                    if(TextUtils.isEmpty(((UserBean)itemData).getCelphone())
                            && TextUtils.isEmpty(((UserBean)itemData).getLandline())){
                        view.setEnabled(false);
                    } else {
                        view.setEnabled(true);
                    }
                    return true;
                } else if (view.getId() == R.id.primate_msg && itemData instanceof Boolean) {
                    view.setVisibility((Boolean)itemData ? View.VISIBLE : View.GONE);
                    return true;
                } else if (view.getId() == R.id.call && itemData instanceof Boolean) {
                    view.setVisibility((Boolean)itemData ? View.VISIBLE : View.GONE);
                    return true;
                }
                return false;
            }
        };

        listView = (FanrRefreshListView) rootView.findViewById(R.id.lv);
        listView.setAdapter(adapter);
        // Load-more has two sources. While the failed-SMS list is shown (fullListLoaded), it pages
        // that list using failedSmsUsers.size() as the offset. Otherwise it calls loadData(false)
        // with refreshing false, so the offset is itemList.size().
        listView.setLoadMoreListener(new FanrRefreshListView.LoadMoreListener() {

            @Override
            public void onLoadMore() {
                // When offline, loadMoreComplete is still called so the footer stops its spinner
                // before returning.
                if (!WhistleUtils.isNetworkAvailable(context)) {
                    ToastUtils.makeText(context, R.string.network_Unavailable, Toast.LENGTH_SHORT)
                            .show();
                    listView.loadMoreComplete();
                    return;
                }
                if(fullListLoaded) {
                    if (WhistleUtils.checkNetworkWithToast(context)) {
                        WhistleHttpApi.getInstance().getFailSMSList(activity.notice.getMsg_id(),
                                failedSmsUsers.size(),
                                new DefaultResponseListener() {
                                    @Override
                                    public void onFailure(HttpResponse2 response) {
                                        super.onFailure(response);
                                    }

                                    @Override
                                    public void onSuccess(HttpResponse2 response) {
                                        super.onSuccess(response);
                                        DataObject dataObject = (DataObject) response.data;
                                        MsgReadState msgReadState = (MsgReadState) dataObject.getData();
                                        List<UserBean> list = msgReadState.getList();
                                        if (!ListUtils.isEmpty(list)) {
                                            failedSmsUsers.addAll(list);
                                        }
                                        // A null page becomes an empty list, so appendItems sees
                                        // fewer than 15 users and shows the no-more footer.
                                        appendItems(list != null ? list : new ArrayList<UserBean>());
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                    }
                } else {
                    loadData(false);
                }
            }
        });
    }


    @Override
    public final void onRefresh() {
        refreshing = true;
        loadData(true);
    }


    /**
     * 获取数据，并交由handleLoadResult处理
     * @param showError 是否提示错误。
     */
    protected void loadData(final boolean showError) {
        // With no network the request is skipped and the activity's loading view is set to state
        // 4. refreshing keeps its value, so the next load still starts from offset 0.
        if (!WhistleUtils.isNetworkAvailable(context)) {
            if (showError == true) {
                ToastUtils.show(context, R.string.network_Unavailable);
            }
            activity.setLoadingViewState(4);
            return;
        }
        if (readedMode) {
            getReadList(showError);
        } else {
            getUnreadList(showError);
        }
    }

    /** 获取未读用户列表 */
    private void getUnreadList(final boolean showError) {

        WhistleHttpApi api = WhistleHttpApi.getInstance();
        String noticeMsgId = activity.notice.getMsg_id();
        // Pages hold 15 users. For example, after two full pages itemList holds 30 rows, so
        // load-more asks for offset 30, while a refresh always asks for 0.
        int offset = refreshing ? 0 : itemList.size();
        HttpCallback callback = new HttpCallback() {

            @Override
            public void onResponse(HttpResponse2 response) {
                MsgReadState msgReadState = null;
                List<UserBean> list = null;
                DataObject dataObject = (DataObject) response.data;
                // Fields are read only on an OK response. Otherwise msgReadState and list stay
                // null and handleLoadResult takes the failure branch.
                if (dataObject.isOk()) {
                    msgReadState = (MsgReadState) dataObject.getData();
                    int unreadPeopleCount = msgReadState.getUnread_count();
                    // Kept so the switch back from the failed-SMS list can tell whether every
                    // unread user is already cached.
                    unreadCount = unreadPeopleCount;
                    list = msgReadState.getUnread_usrlist();

                    // Compared against readState before it is overwritten further down, so the
                    // database is written only when the unread count changes.
                    if (msgReadState.getUnread_count() != readState.getUnread_count()) {
                        int preUnreadCount = unreadPeopleCount;
                        broadcastCountChanged(preUnreadCount, sendFlag);
                        // 只在数字变化时更新数据库
                        application.noticeManagerRef.updateUnreadPeopleCount(
                                notice.getMsg_id(), unreadPeopleCount);
                    }

                    // The scheduled-send flag is saved to the database only when the server's
                    // value differs from the one held here.
                    if (sendFlag != msgReadState.getIsSendFlag()){
                        sendFlag = msgReadState.getIsSendFlag();
                        // 更新定时发送标志
                        application.noticeManagerRef.updateScheduleFlag(notice.getMsg_id(), sendFlag);
                    }
                    //广播未读人数
                    broadcastCountChanged(unreadPeopleCount, sendFlag);

                    // Setting update_time to now is what lets updateTotalCount show numbers
                    // instead of the placeholder.
                    readState.setUpdate_time(System.currentTimeMillis());
                    readState.setUnread_count(msgReadState.getUnread_count());
                    readState.setSend_status(msgReadState.getSend_status());
                    // SMS state is refreshed only in unread mode; getReadList never touches the
                    // SMS panel.
                    updateSmsState(msgReadState);
                }
                handleLoadResult(dataObject.isOk(), list, msgReadState, showError);
            }
        };
        api.countUnreadPeople(noticeMsgId, offset, 15, callback);
    }

    /** 获取已读用户列表 */
    private void getReadList(final boolean showError) {

        WhistleHttpApi api = WhistleHttpApi.getInstance();
        String noticeMsgId = activity.notice.getMsg_id();
        int offset = refreshing ? 0 : itemList.size();
        HttpCallback callback = new HttpCallback() {

            @Override
            public void onResponse(HttpResponse2 response) {
                MsgReadState msgReadState = null;
                List<UserBean> list = null;
                DataObject dataObject = (DataObject) response.data;
                if (dataObject.isOk()) {
                    msgReadState = (MsgReadState) dataObject.getData();
                    int readedPeopleCount = msgReadState.getReaded_count();
                    list = msgReadState.getReaded_usrlist();

                    // Unlike unread mode, the read count is written to the database on every OK
                    // response, changed or not.
                    application.noticeManagerRef.updateReadPeopleCount(notice.getMsg_id(), readedPeopleCount);

                    if (sendFlag != msgReadState.getIsSendFlag()){
                        sendFlag = msgReadState.getIsSendFlag();
                    }
                    readState.setReaded_count(msgReadState.getReaded_count());
                    readState.setUpdate_time(System.currentTimeMillis());
                }
                handleLoadResult(dataObject.isOk(), list, msgReadState, showError);
            }
        };
        api.countReadPeople(noticeMsgId, offset, 15, callback);
    }

    /**
     * Order matters: on a refresh the old rows and the userList cache are cleared, and the
     * activity is told the load ended, before the new page is added. On OK, a deleted notice wins
     * over any rows, a non-empty page is appended, and an empty page with no rows picks an empty
     * or sending page. An empty page after earlier rows marks the end of paging.
     */
    protected final void handleLoadResult(boolean ok, List<UserBean> list, MsgReadState msgReadState, boolean showError) {

        if (refreshing) {
            itemList.clear();
            userList.clear();
            activity.onLoadFinished(ok, showError);
            refreshing = false;
        }

        // 缓存已加载的列表，从短信失败名单切回时使用
        if (!ListUtils.isEmpty(list)) {
            userList.addAll(list);
        }

        if (ok) {
            updateTotalCount();

            // msgReadState is non-null here, because ok is true only when the callback has set it.
            if (msgReadState.isDeleted()) {
                loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
                loadingView.setEmptyTitle(R.string.notice_read_detail_is_lose);
                loadingView.setState(0);
            } else if (list != null && list.size() > 0) {
                appendItems(list);
                loadingView.setVisibility(View.INVISIBLE);
            } else if (itemList.size() <= 0) {
                loadingView.setVisibility(View.VISIBLE);
                loadingView.setState(0);
                if (msgReadState != null) {
                    if (this.sendFlag == 0){
                        loadingView.setEmptyTitle(R.string.schedule_notice_read_list_empty);
                        loadingView.setEmptyIcon(R.drawable.icon_notice_delay_read_state_empty);
                        loadingView.setState(0);
                    } else {
                        // 因发送中导致空白时显示发送中缺省页
                        if (msgReadState.getSend_status() == 2 ||
                                (msgReadState.getSend_status() == 1
                                && list == null
                                && msgReadState.getIsSendFlag() == 1)) {
                            loadingView.hide();
                            showNoticeSending();
                        } else {
                            int emptyTextRes = getEmptyTextRes();
                            loadingView.setEmptyTitle(emptyTextRes);
                            if (readedMode) {
                                loadingView.setEmptyIcon(R.drawable.icon_notice_readed_empty);
                                loadingView.setState(0);
                            } else {
                                loadingView.setEmptyIcon(R.drawable.icon_notice_unreaded_empty);
                                loadingView.setState(0);
                            }
                        }
                    }
                }
            } else {
                listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                adapter.notifyDataSetChanged();
            }
        } else {
            // 加载失败处理
            if (itemList.size() > 0) {
                listView.loadMoreComplete();
                ToastUtils.makeText(activity, R.string.network_data_get_failed, Toast.LENGTH_SHORT)
                        .show();
            } else {
                // 网络失败，显示缺省页；其他情况默认为加载数据失败
                if (!WhistleUtils.isNetworkAvailable(activity)) {
                    setLoadingProgress(4);
                } else {
                    loadingView.setState(2);
                }
            }
        }
    }
    /**
     * Protected, so a subclass can supply other empty-list text for each mode.
     */
    protected int getEmptyTextRes() {
        return readedMode ? R.string.no_receiver_has_readed : R.string.all_receivers_has_readed;
    }

    /**
     * A page shorter than 15 means the last page. For example, 7 users show the no-more footer,
     * while exactly 15 ends load-more normally so that another request can follow.
     */
    private void appendItems(List<UserBean> list) {
        buildItems(list);
        if (list.size() < 15) {
            listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
        } else {
            listView.loadMoreComplete();
        }
    }

    /**
     * Builds one map per user under itemKeys and appends it to itemList. It notifies the adapter
     * only if the list was non-empty, and scrolls to the top only if refreshing is still set at
     * that point.
     */
    private void buildItems(List<UserBean> list) {
        Map<String, Object> map;
        for (final UserBean user : list) {
            map = new HashMap<String, Object>();
            map.put(itemKeys[0], user);
            map.put(itemKeys[1], user.getName());
            String contactInfo = user.getCelphone();
            if (!TextUtils.isEmpty(user.getLandline())) {
                if (!TextUtils.isEmpty(contactInfo)) {
                    contactInfo += "    ";
                }
                contactInfo += user.getLandline();
            }
            TextUtils.isEmpty(contactInfo);

            // Opens the user's detail page. The 1000 ms value is passed to
            // ContinuousClickListener.
            map.put(itemKeys[2], new ContinuousClickListener(1000) {
                @Override
                public void onContinuousClick(View v) {
                    WhistleUtils.openUserDetail(context, user);
                }
            });

            map.put(itemKeys[3], new EaseLoginClickListener() {
                @Override
                public void onLoggedIn() {
                    // Uses the user's jid as the chat target, or builds one as user_id + "_" + the
                    // application's school when the jid is empty.
                    String to = user.getJid();
                    if (TextUtils.isEmpty(to)) {
                        to = user.getUser_id() + "_" + application.getSchool();
                    }
                    WhistleUtils.startSingleChat(context, to, user.getName(), user.getSex());
                }
            });

            map.put(itemKeys[4], new CallClickListener(user, activity));
            // The same UserBean is stored under call_enable so the viewBinder can decide whether
            // any phone number exists.
            map.put(itemKeys[5], user);

            // 自己不能发私信、打电话
            boolean self = WhistleApplication.getInstance2().getSessionId().equals(
                    user.getUser_id());
            application.getCurrentUser().isTeacher();
            map.put(itemKeys[6], !self);

            FeedbackConfig config = application.databaseHelperRef;
            FeedbackConfig.isCrashReportEnabled();
            map.put(itemKeys[7], !self);
            // Only the string "2" in sms_send_flag shows the failed-SMS icon on a row.
            boolean isFailedSMS = "2".equals(user.getSms_send_flag());
            map.put(itemKeys[8], isFailedSMS);
            itemList.add(map);
        }
        if (list.size() > 0) {
            adapter.notifyDataSetChanged();
            if (refreshing) {
                listView.setSelection(0);
            }
        }
    }

    /**
     * send_status 2 forces the sending panel. The DEFAULT or SMS_CANCEL status hides the panel.
     * Any other status shows it, with the text and click action chosen by Constants.SMSViewState,
     * and the button is disabled only in SENDING.
     */
    protected final void updateSmsState(MsgReadState msgReadState) {
        if (msgReadState.getSend_status() == 2) {
            showNoticeSending();
        } else if (msgReadState.getSms_status() == Constants.SMSViewState.DEFAULT.getType()
                || msgReadState.getSms_status() == Constants.SMSViewState.SMS_CANCEL.getType()) {
            smsButtonPanel.setVisibility(View.GONE);
        } else {
            smsButtonPanel.setVisibility(View.VISIBLE);
            int smsStatus = msgReadState.getSms_status();
            Constants.SMSViewState state = Constants.SMSViewState.getState(smsStatus);
            switch (state) {
                case NOTICE_SENDING:
                    smsButton.setText(Constants.SMSViewState.NOTICE_SENDING.getText());
                    break;
                case UNSENT:
                    // sms_time is in seconds, so it is multiplied by 1000 before subtracting the
                    // current time in milliseconds. A negative result means the time has passed,
                    // so SENDING is shown at once and no timer starts.
                    long time = msgReadState.getSms_time() * 1000 - System.currentTimeMillis();
                    if (time < 0) {
                        smsButton.setText(Constants.SMSViewState.SENDING.getText());
                    } else {
                        // Clearing the text here lets the first tick of a countdown longer than
                        // one day write its label.
                        smsButton.setText("");
                        final SpannableStringBuilder builder = new SpannableStringBuilder();
                        final ForegroundColorSpan responseSpan = new ForegroundColorSpan(getResources().getColor(R.color.app_theme_color));
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }

                        // Each tick turns the remaining milliseconds into seconds. Under 86400
                        // seconds it shows hours:minutes:seconds through TimeUtils.padZero, so
                        // 3725 s gives 01:02:05. From 86400 seconds up it shows days rounded up,
                        // so 90000 s gives 2天. All but the last five characters of the formatted
                        // string are colored with the theme color.
                        countDownTimer = new CallbackCountDownTimer(time, new CallbackCountDownTimer.CountDownListener() {
                            @Override
                            public void onTick2(long millisUntilFinished) {

                                // With a day or more left, this block returns early once the
                                // button has text. After the first tick the day figure stays as
                                // written until less than a day remains, when the code below
                                // updates it on every tick.
                                if (millisUntilFinished >= 86400000L) { //大于一天
                                    if (!TextUtils.isEmpty(smsButton.getText())) {
                                        return;
                                    }
                                    final long by = 1000L;//1秒
                                    long endTime = millisUntilFinished / by;
                                    final String time = activity.getResources().getString(R.string.sms_send_count_down_text, endTime < 86400L
                                            ? (TimeUtils.padZero(Integer.valueOf((int) (endTime / 60L / 60L % 60L))) + ":" + TimeUtils.padZero(Integer.valueOf((int) ((endTime / 60L) % 60L))) + ":" + TimeUtils.padZero(Integer.valueOf((int) (endTime % 60L))))
                                            : ((int) Math.ceil(endTime / 86400.0) + "天"));
                                    builder.clear();
                                    builder.append(time);
                                    builder.setSpan(responseSpan, 0, time.length() - 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    smsButton.setText(builder);
                                }
                                final long by = 1000L;//1秒
                                long endTime = millisUntilFinished / by;
                                final String time = activity.getResources().getString(R.string.sms_send_count_down_text, endTime < 86400L
                                        ? (TimeUtils.padZero(Integer.valueOf((int) (endTime / 60L / 60L % 60L))) + ":" + TimeUtils.padZero(Integer.valueOf((int) ((endTime / 60L) % 60L))) + ":" + TimeUtils.padZero(Integer.valueOf((int) (endTime % 60L))))
                                        : ((int) Math.ceil(endTime / 86400.0) + "天"));
                                builder.clear();
                                builder.append(time);
                                builder.setSpan(responseSpan, 0, time.length() - 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                smsButton.setText(builder);
                            }

                            // When the countdown ends, SENDING is shown and a refresh fetches the
                            // new server state.
                            @Override
                            public void onFinish2() {
                                smsButton.setText(Constants.SMSViewState.SENDING.getText());
                                onRefresh();
                            }
                        });
                        countDownTimer.start();
                    }
                    // In UNSENT the button always cancels the scheduled SMS, whether or not a
                    // countdown is running.
                    smsButton.setOnClickListener(cancelSmsListener);
                    break;
                case SENDING:
                    smsButton.setText(Constants.SMSViewState.SENDING.getText());
                    break;
                case SENT:
                    // The panel is hidden when the server reports every SMS sent (all_success 1).
                    // Otherwise the button opens the failed-SMS list.
                    smsButtonPanel.setVisibility(msgReadState.getAll_success() == 1 ? View.GONE
                            : View.VISIBLE);
                    smsButton.setText(Constants.SMSViewState.SENT.getText());
                    smsButton.setOnClickListener(viewFailedSmsListener);
                    break;
                default:
                    break;
            }
            smsButton.setEnabled(msgReadState.getSms_status() != Constants.SMSViewState.SENDING
                    .getType());
            smsButtonPanel.setEnabled(msgReadState.getSms_status() != Constants.SMSViewState.SENDING
                    .getType());
        }

    }

    /**
     * Shown while the notice itself is still sending. Both the button and the panel are disabled
     * so that no SMS action can start.
     */
    private void showNoticeSending() {
        smsButtonPanel.setVisibility(View.VISIBLE);
        smsButton.setText(Constants.SMSViewState.NOTICE_SENDING.getText());
        smsButton.setEnabled(false);
        smsButtonPanel.setEnabled(false);
    }

    /**
     * Asks for confirmation and then calls cancelSMSSend. Only on success is the countdown
     * cancelled and the panel hidden. The 300 ms value is passed to ContinuousClickListener.
     */
    private ContinuousClickListener cancelSmsListener = new ContinuousClickListener(300) {
        @Override
        public void onContinuousClick(View v) {
            WhistleUtils.showCenterDialog(activity, R.string.hint,
                    R.string.sms_send_cancel_dialog_hint, R.string.ok, R.string.cancel, false,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WhistleHttpApi api = WhistleHttpApi.getInstance();
                            String msgId = notice.getMsg_id();
                            DefaultResponseListener callback = new DefaultResponseListener() {

                                @Override
                                public void onSuccess(HttpResponse2 response) {
                                    super.onSuccess(response);
                                    if (countDownTimer != null){
                                        countDownTimer.cancel();
                                    }
                                    smsButtonPanel.setVisibility(View.GONE);
                                }

                                @Override
                                public void onFailure(HttpResponse2 response) {
                                    super.onFailure(response);
                                }
                            };
                            api.cancelSMSSend(msgId,callback);
                        }
                    }, null);
        }
    };

    /**
     * true while the failed-SMS list is on screen. It decides which source load-more pages from.
     */
    boolean fullListLoaded = false;
    /**
     * Button label for switching back to the unread list. It is protected so a subclass can change
     * it.
     */
    protected String viewUnreadText = "查看未读通知名单";
    /**
     * Works as a toggle driven by the button text. The failed-SMS label loads the first page of
     * failed users (offset 0 after the clear) and replaces the rows. Any other label rebuilds the
     * rows from the userList cache, restores the total, and sets the label back.
     */
    private ContinuousClickListener viewFailedSmsListener = new ContinuousClickListener(300) {

        @Override
        public void onContinuousClick(View v) {
            if (smsButton.getText().equals("查看短信发送失败名单")) {
                failedSmsUsers.clear();
                // 加载短信发送失败名单
                if (WhistleUtils.checkNetworkWithToast(context)) {
                    loadingView.setState(1);
                    WhistleHttpApi.getInstance().getFailSMSList(activity.notice.getMsg_id(),
                            failedSmsUsers.size(),
                            new DefaultResponseListener(loadingView) {
                                @Override
                                public void onFailure(HttpResponse2 response) {
                                    super.onFailure(response);
                                }

                                @Override
                                public void onSuccess(HttpResponse2 response) {
                                    super.onSuccess(response);
                                    DataObject dataObject = (DataObject) response.data;
                                    MsgReadState msgReadState = (MsgReadState) dataObject.getData();
                                    List<UserBean> list = msgReadState.getList();
                                    // num is the server's total of failed users, shown as the
                                    // count instead of the unread total.
                                    int num = msgReadState.getNum();
                                    if (!ListUtils.isEmpty(list)) {
                                        failedSmsUsers.addAll(list);
                                    }
                                    // The rows are replaced with all failed users loaded so far,
                                    // so the no-more footer depends on the size of that whole
                                    // list.
                                    itemList.clear();
                                    appendItems(failedSmsUsers);
                                    totalCountView.setText("共" + num + "人");
                                    smsButton.setText(viewUnreadText);
                                    adapter.notifyDataSetChanged();
                                    listView.setSelection(0);
                                    fullListLoaded = true;
                                }
                            });
                }
            } else {
                itemList.clear();
                // If the cache already holds at least unreadCount users, paging is over. For
                // example, with 40 unread and 30 cached, load-more stays on and next asks for
                // offset 30.
                if (userList.size() >= unreadCount) {
                    buildItems(userList);
                    listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                }else {
                    buildItems(userList);
                    listView.loadMoreComplete();
                }
                adapter.notifyDataSetChanged();
                listView.setSelection(0);
                updateTotalCount();
                smsButton.setText("查看短信发送失败名单");
                fullListLoaded = false;
            }
        }
    };
    /**
     * Collects the failed-SMS pages loaded so far. Its size is the offset for the next failed-list
     * request.
     */
    List<UserBean> failedSmsUsers = new ArrayList<UserBean>();
    /**
     * Unread total from the last OK unread response. It stays 0 until one arrives.
     */
    private int unreadCount;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
