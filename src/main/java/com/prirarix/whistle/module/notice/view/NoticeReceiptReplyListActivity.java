/*
 * Shows, page by page, the receivers who chose one receipt option of a notice. onCreate reads the
 * notice id, option text, option id and index from the intent, builds a refresh list over a
 * MultiLayoutAdapter, and then either shows a "lost" empty state for a server-deleted notice or
 * starts loading. loadReceiptList posts a request whose offset is the number of rows already in
 * dataList. It then appends one map per user, choosing the single-line or double-line layout by
 * whether that user left reply text. A broadcast receiver closes the screen when this notice is
 * canceled.
 */
package com.prirarix.whistle.module.notice.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.UnReceiptOptInfoList;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.ReceiptOptInfoType;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.ListViewFactory;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.whistle.module.contact.view.UserDetailInfoActivity;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeReceiptReplyListActivity extends SwipeBackActivity {

    /**
     * Index 0 is the single-line row and index 1 the double-line row; the key and id arrays below
     * pair with these layouts by position, so each key's value is bound to the view id at the same
     * index.
     */
    private static final int[] itemLayouts = {R.layout.item_list_common_single_header, R.layout.item_list_common_double_header};

    private static final String[] singleItemKeys = {"head", "title", "showArrow", "onItemClick"};

    private static final int[] singleItemIds = {R.id.ch_common_list_single_line_head, R.id.tv_common_list_single_title, R.id.iv_common_list_single_arrow, R.id.container};

    private static final String[] doubleItemKeys = {"head", "title", "desc", "showArrow", "onItemClick"};

    private static final int[] doubleItemIds = {R.id.ch_common_list_double_line_head, R.id.tv_common_list_double_title, R.id.tv_common_list_double_desc, R.id.iv_common_list_double_arrow, R.id.container};

    /**
     * Zero-based position of the option as passed in the intent; the title shows it one-based.
     */
    private int index;
    private String msgId;
    private String receiptOpt;
    /**
     * receiptOpt is the option's display text, while receiptOptId is the value sent as receipt_opt
     * in every request.
     */
    private String receiptOptId;

    /**
     * Backing rows for the adapter; its size is also the request offset, so it must only grow by
     * appending whole pages.
     */
    private List<Map<String, Object>> dataList;
    private MultiLayoutAdapter adapter;
    private FanrRefreshListView listView;

    /**
     * isScheduleSend only changes the empty-state icon and text; isServerDelete skips loading
     * altogether.
     */
    private boolean isScheduleSend;
    private boolean isServerDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        msgId = intent.getStringExtra("INTENT_RECEIPT_REPLY_MSG_ID");
        receiptOpt = intent.getStringExtra("INTENT_RECEIPT_REPLY_RECEIPT_OPT");
        receiptOptId = intent.getStringExtra("INTENT_RECEIPT_REPLY_RECEIPT_OPT_ID");
        index = intent.getIntExtra("INTENT_RECEIPT_REPLY_INDEX", 0);
        isScheduleSend = intent.getBooleanExtra("IS_SCHEDULE_SEND", false);
        isServerDelete = intent.getBooleanExtra("IS_SERVER_DELETE", false);

        // Without option text there is nothing to title or query, so the screen closes at once.
        if (TextUtils.isEmpty(receiptOpt)) {
            ToastUtils.show("");
            finish();
        } else {
            // 显示数据
            String title = "" + (++index) + ":" + receiptOpt;
            // The pre-increment turns the zero-based index into a one-based label, e.g. index 0
            // with option "Agree" gives the title "1:Agree".
            setIphoneTitle(TextUtils.isEmpty(title) ? "已回复接收者列表" : title);
            dataList = new ArrayList<Map<String, Object>>();
            listView = ListViewFactory.createRefreshListView(this);
            // Reaching the end of the list asks for the next page through the same loader.
            listView.setLoadMoreListener(new FanrRefreshListView.LoadMoreListener() {
                @Override
                public void onLoadMore() {
                    loadReceiptList();
                }
            });
            Map<Integer, String[]> srcKeysMap = new HashMap<Integer, String[]>();
            srcKeysMap.put(itemLayouts[0], singleItemKeys);
            srcKeysMap.put(itemLayouts[1], doubleItemKeys);
            Map<Integer, int[]> destIdsMap = new HashMap<Integer, int[]>();
            destIdsMap.put(itemLayouts[0], singleItemIds);
            destIdsMap.put(itemLayouts[1], doubleItemIds);
            // The two maps tell the adapter which keys and view ids belong to each layout
            // resource.
            adapter = new MultiLayoutAdapter(this, dataList, itemLayouts, srcKeysMap, destIdsMap, ImageLoaderUtils.defaultOptions);

            // The binder is set before any rows arrive so head views receive their UserBean
            // through setUser.
            adapter.viewBinder = itemBinder;
            listView.setAdapter(adapter);
            setContentView(listView);


            // A notice deleted on the server shows only an empty state; no request is sent and
            // neither the retry listener nor the cancel receiver is installed.
            if (isServerDelete) {

                actLoadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
                actLoadingView.setEmptyTitle(R.string.notice_read_detail_is_lose);
                setLoadingViewState(0);
            } else {
                // The first page loads only if the network check passes; otherwise the retry
                // listener below reloads it.
                if (WhistleUtils.checkNetworkQuietly(NoticeReceiptReplyListActivity.this, getAnanLoadingView())) {
                    loadReceiptList();
                }
                setLoadingViewListener(new WhistleLoadingView.ActionListener() {
                    @Override
                    public void onRetryClick() {
                        loadReceiptList();
                    }

                    @Override
                    public void onEmptyClick(View view) {
                    }
                });
                // The receiver below finishes this screen when a cancel broadcast carries this
                // msgId.
                BroadcastUtils.registerReceiver(cancelReceiver, "com.prirarix.whistle.action_notice_is_canceled");
            }
        }
    }

    // 头像的处理
    private MultiLayoutAdapter.ViewBinder itemBinder = new MultiLayoutAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View paramView, Object paramObject1, Object paramObject2) {
            // Both head view ids receive the row's UserBean, which the rows store under "head";
            // returning true reports the view as handled, and every other view or value returns
            // false.
            if ((paramView.getId() == R.id.ch_common_list_single_line_head || paramView.getId() == R.id.ch_common_list_double_line_head) && paramObject1 instanceof UserBean) {
                CustomHeadView customHeadView = (CustomHeadView) paramView;
                customHeadView.setUser((UserBean) paramObject1);
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastUtils.unregisterReceiver(cancelReceiver);
    }

    /**
     * Requests the next page of up to 45 users for this option and appends it to dataList; the
     * same method serves the first load, load-more and retry.
     */
    final void loadReceiptList() {
        // With no network the load-more footer is released so that it can be triggered again.
        if (!WhistleUtils.checkNetworkWithToast(this)) {
            listView.loadMoreComplete();
            return;
        }
        setLoadingViewState(1);

        // Sent as the limit, while the offset parameter is dataList.size(); a page of exactly this
        // many users means more may follow.
        final int offset = 45;

        WhistleHttpApi api = WhistleHttpApi.getInstance();
        DefaultResponseListener listener = new DefaultResponseListener(actLoadingView) {
            @Override
            public void onSuccess(HttpResponse2 response) {
                super.onSuccess(response);
                // The response type passed to the dispatcher below makes response.data a
                // DataObject holding the option's user list.
                DataObject<UnReceiptOptInfoList> dataObject = (DataObject<UnReceiptOptInfoList>) response.data;
                List<UserBean> optUserList = dataObject.getData().getOpt_user_list();
                // An empty page with no rows yet shows the empty state; after earlier pages it
                // marks the list as finished instead.
                if (optUserList == null || optUserList.size() == 0) {
                    if (dataList.size() == 0) {
                        // Scheduled notices get their own empty icon and message.
                        if (isScheduleSend) {
                            actLoadingView.setEmptyIcon(R.drawable.icon_notice_delay_read_state_empty);
                            actLoadingView.setEmptyTitle(R.string.schedule_notice_read_list_empty);
                            setLoadingViewState(0);
                        } else {
                            actLoadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
                            actLoadingView.setEmptyTitle(R.string.empty_receipt_option_hint);
                            setLoadingViewState(0);
                        }
                    } else {
                        listView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                        adapter.notifyDataSetChanged();
                        dismissLoadingView();
                    }

                } else {
                    // Each user becomes one fresh row map, and its click listener captures that
                    // user's bean to open the detail screen.
                    for (int i = 0; i < optUserList.size(); i++) {
                        final UserBean bean = optUserList.get(i);
                        String optInfo = bean.getReceipt_opt_info();
                        Map<String, Object> itemMap;
                        // Reply text that is empty, or is the literal "null" in any letter case,
                        // gives a single-line row; otherwise the URL-decoded reply becomes the
                        // second line.
                        if (!TextUtils.isEmpty(optInfo) && !"null".equals(optInfo.toLowerCase())) {
                            // Only the last user of this page gets zero divider padding; every
                            // other row uses the list divider margin.
                            boolean isLastItem = i == optUserList.size() - 1;
                            int paddingLeft = isLastItem ? 0 : DisplayUtils.getListDividerMargin(NoticeReceiptReplyListActivity.this);
                            itemMap = new HashMap<String, Object>();
                            itemMap.put(doubleItemKeys[0], bean);
                            itemMap.put(doubleItemKeys[1], bean.getName());
                            itemMap.put(doubleItemKeys[2], URLDecoder.decode(bean.getReceipt_opt_info()));
                            itemMap.put(doubleItemKeys[3], false);
                            itemMap.put(doubleItemKeys[4], new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(NoticeReceiptReplyListActivity.this, UserDetailInfoActivity.class);
                                    intent.putExtra("user_id", bean.getU_id());
                                    intent.putExtra("user", bean);
                                    startActivity(intent);
                                }
                            });
                            itemMap.put("divider_padding", paddingLeft);
                            // itemType 1 goes with the double-line keys, matching index 1 of
                            // itemLayouts.
                            itemMap.put("itemType", 1);
                        } else {
                            boolean isLastItem = i == optUserList.size() - 1;
                            int paddingLeft = isLastItem ? 0 : DisplayUtils.getListDividerMargin(NoticeReceiptReplyListActivity.this);
                            itemMap = new HashMap<String, Object>();
                            itemMap.put(singleItemKeys[0], bean);
                            itemMap.put(singleItemKeys[1], bean.getName());
                            itemMap.put(singleItemKeys[2], false);
                            itemMap.put(singleItemKeys[3], new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(NoticeReceiptReplyListActivity.this, UserDetailInfoActivity.class);
                                    intent.putExtra("user_id", bean.getU_id());
                                    intent.putExtra("user", bean);
                                    startActivity(intent);
                                }
                            });
                            itemMap.put("divider_padding", paddingLeft);
                            // itemType 0 goes with the single-line keys and itemLayouts[0].
                            itemMap.put("itemType", 0);
                        }
                        dataList.add(itemMap);
                    }
                    adapter.notifyDataSetChanged();
                    dismissLoadingView();

                    // 代表数据还没有发完
                    if (optUserList.size() == offset) {
                        // Only a full page of 45 re-arms load-more; the following calls then send
                        // offset 45, then 90.
                        listView.loadMoreComplete();
                    }
                }
            }

        };
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("msg_id", msgId);
        params.put("limit", String.valueOf(offset));
        // Offset counts the rows already shown, e.g. 45 after one full page.
        params.put("offset", String.valueOf(dataList.size()));
        params.put("receipt_opt", receiptOptId);
        // Tells the dispatcher how to parse the reply, so that onSuccess can cast response.data.
        Type type = new ReceiptOptInfoType().getType();
        HttpDispatcher.dispatch(new HttpResponse2(100048, "m=receipt&a=getReceiptOptInfoDetail", params, listener, type,
                HttpRequest.HttpMethod.POST));
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    // 通知被撤回时关闭本页面
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the cancel action is handled, and its msg_id is compared with this screen's
            // notice.
            if (intent.getAction().equals("com.prirarix.whistle.action_notice_is_canceled")) {
                String canceledMsgId = intent.getStringExtra("msg_id");
                // Broadcasts for other notices leave the screen open.
                if (msgId.equals(canceledMsgId)) {
                    finish();
                }
            }
        }
    };
}
