/*
 * Lists the users who have or have not given a receipt for a notice, with readedMode choosing
 * which, and fetches them page by page from the server. Each response also updates the shared read
 * state and the notice manager's stored counts. updateTotalCount turns readState into the header
 * count text. loadData requests the next page and passes the outcome to the parent's
 * handleLoadResult.
 */
package com.prirarix.whistle.module.notice.view;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.MsgReadState;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;

import java.util.List;

public final class ReceiptStatusFragment extends ReadPeopleListFragment {
    public ReceiptStatusFragment(boolean readedMode) {
        super(readedMode);
    }

    @Override
    protected final void updateTotalCount() {
        // readState's update time stays at zero or below until a query has stored results, and
        // until then the placeholder text is shown instead of a count.
        String countingStr;
        // 查询到了状态才显示数量
        if (readState.getUpdate_time() > 0) {
            // Negative counts are clamped, so -1 shows as 0.
            int count = readedMode ? Math.max(0, readState.getReceipted_count()) :
                    Math.max(readState.getUnreceipt_count(), 0);
            countingStr = context.getString(R.string.total_count, (count));
        } else {
            countingStr = "暂无数据";
        }

        totalCountView.setText(countingStr);
    }

    /**
     * 加载数据
     */
    @Override
    protected final void loadData(final boolean refresh) {
        if (readedMode) {
            // The offset is 0 while refreshing and otherwise the number of items already listed.
            // With 30 items loaded, the next request asks for 15 starting at 30; both modes use a
            // page size of 15.
            WhistleHttpApi.getInstance().
                    countMsgReceiptEdState(activity.notice.getMsg_id(),
                            refreshing ? 0 : itemList.size(),
                            15,
                            new HttpCallback() {
                                @Override
                                public void onResponse(HttpResponse2 response) {
                                    com.prirarix.whistle.common.http.DataObject<MsgReadState> obj = (com.prirarix
                                            .whistle.common.http.DataObject<MsgReadState>) response.data;
                                    // When the response is not ok, the state and list stay null
                                    // and only handleLoadResult runs, with isOk false.
                                    boolean isOk = obj.isOk();

                                    MsgReadState responseReadState = isOk ? obj.getData() : null;
                                    List<UserBean> content = null;

                                    if (isOk) {
                                        int receiptCount = responseReadState.getReceipted_count();
                                        content = responseReadState.getReceipted_usrlist();
                                        // In this mode the send flag is kept only in the field,
                                        // and readState's flag and the stored schedule flag are
                                        // left as they were.
                                        if (sendFlag != responseReadState.getIsSendFlag()) {
                                            sendFlag = responseReadState.getIsSendFlag();
                                        }

                                        // The receipt count is written to readState and the notice
                                        // manager on every success. The timestamp lets
                                        // updateTotalCount show a count instead of the
                                        // placeholder.
                                        readState.setReceipted_count(receiptCount);
                                        readState.setUpdate_time(System.currentTimeMillis());
                                        application.noticeManagerRef.updateReceiptCount(
                                                notice.getMsg_id(), receiptCount);

                                    }

                                    // The refresh parameter is only passed through here, while the
                                    // offset above reads the refreshing field.
                                    handleLoadResult(isOk, content, responseReadState, refresh);
                                }
                            });
        } else {
            WhistleHttpApi.getInstance().
                    countMsgUnReceiptState(activity.notice.getMsg_id(),
                            refreshing ? 0 : itemList.size(),
                            15,
                            new HttpCallback() {
                                @Override
                                public void onResponse(HttpResponse2 response) {
                                    com.prirarix.whistle.common.http.DataObject<MsgReadState> obj = (com.prirarix
                                            .whistle.common.http.DataObject<MsgReadState>) response.data;
                                    boolean isOk = obj.isOk();

                                    MsgReadState responseReadState = isOk ? obj.getData() : null;
                                    List<UserBean> content = null;

                                    if (isOk) {
                                        int unReceiptCount = responseReadState.getUnreceipt_count();
                                        content = responseReadState.getUnreceipt_usrlist();

                                        // The stored unreceipt count is written only when it
                                        // differs from readState's, and the schedule flag only
                                        // when it has changed.
                                        if (unReceiptCount != readState.getUnreceipt_count()) {
                                            application.noticeManagerRef.updateUnreceiptCount(
                                                    notice.getMsg_id(), unReceiptCount);
                                        }
                                        if (sendFlag != responseReadState.getIsSendFlag()) {
                                            sendFlag = responseReadState.getIsSendFlag();
                                            application.noticeManagerRef.updateScheduleFlag(notice.getMsg_id(), sendFlag);
                                        }
                                        // readState is updated after the comparisons above, since
                                        // they need its old values.
                                        readState.setUnreceipt_count(unReceiptCount);
                                        readState.setIsSendFlag(sendFlag);
                                        readState.setUpdate_time(System.currentTimeMillis());

                                        // The new unreceipt count and send flag are passed on
                                        // through broadcastCountChanged.
                                        broadcastCountChanged(unReceiptCount, sendFlag);
                                    }

                                    // As in the other mode, the refresh parameter is passed
                                    // through unchanged.
                                    handleLoadResult(isOk, content, responseReadState, refresh);
                                }
                            });
        }
    }
}
