/*
 * Carries one message between the server reply, the local store and the screens, and is
 * Serializable so it can be handed on whole. The server's integer flags are kept as they arrive,
 * and small predicates turn them into answers: whether the message is official, waiting to be
 * sent, must be marked or answered, and whether that has been done. getShowName takes the sender
 * text from the app-wide cloud config or from user_info. EntryEntity lets a list-entry bean carry
 * its summary and the message it stands for.
 */
package com.prirarix.whistle.common.entity;

import com.prirarix.whistle.common.app.WhistleApplication;

import java.io.Serializable;

/**
 * A message as getMsgInfo returns it and the local store keeps it: a notice (msg_type 1), an app
 * message (2), a system message (3), or one of the list entries for app messages (10086) and
 * system messages (10087). msg_content holds the JSON of a NoticeContentBean.
 */
public class NoticeBean implements Serializable {

    private String msg_id;
    private int msg_type;
    private String title;
    private String msg_content;
    private String send_uid;
    /**
     * The sender. It may be absent, and then getShowName gives an empty name instead of failing.
     */
    private UserBean user_info;
    private String app_id;
    private AppBean app_info;
    /** milliseconds once received; the server sends seconds */
    private long send_time;
    private long create_time;
    private long recv_time;
    /** 1 sent at once, 0 waiting for its scheduled time */
    private int isSendFlag = 1;
    private int isCancel;
    private int is_authoritative;
    /** 0 plain, 1 must be marked as read, 2 must be answered with an option; -1 unknown */
    private int is_receipt;
    /** 1 marked, 2 answered */
    private int is_receipted_flag;
    /** the chosen option, its remark, and the JSON of the options (a ReceiptOptBean) */
    private String receipt_opt;
    private String receipt_opt_info;
    /**
     * Starts as an empty string rather than null, so a bean built locally without options returns
     * a non-null value here until a setter passes null.
     */
    private String receipt_opt_json = "";
    private String sms_content;
    private boolean is_read;
    private boolean is_collected;
    private MsgReadState readState;
    private EntryEntity extraForEntry;

    public String getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public int getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(int msg_type) {
        this.msg_type = msg_type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsg_content() {
        return msg_content;
    }

    public void setMsg_content(String msg_content) {
        this.msg_content = msg_content;
    }

    public String getSend_uid() {
        return send_uid;
    }

    public void setSend_uid(String send_uid) {
        this.send_uid = send_uid;
    }

    public UserBean getUser_info() {
        return user_info;
    }

    public void setUser_info(UserBean user_info) {
        this.user_info = user_info;
    }

    /**
     * The sender's name; official notices are sent in the school's name.
     */
    public String getShowName() {
        // The official check comes first, so an official notice shows the configured name even
        // when user_info is filled in.
        if (isAuthoritative()) {
            return WhistleApplication.getInstance2().cloudConfig.getName();
        }
        // Without user_info the name is an empty string; otherwise it is whatever user_info holds.
        return user_info == null ? "" : user_info.getName();
    }

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public AppBean getApp_info() {
        return app_info;
    }

    public void setApp_info(AppBean app_info) {
        this.app_info = app_info;
    }

    public long getSend_time() {
        return send_time;
    }

    public void setSend_time(long send_time) {
        this.send_time = send_time;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public long getRecv_time() {
        return recv_time;
    }

    public void setRecv_time(long recv_time) {
        this.recv_time = recv_time;
    }

    public int getIsSendFlag() {
        return isSendFlag;
    }

    public void setIsSendFlag(int isSendFlag) {
        this.isSendFlag = isSendFlag;
    }

    /**
     * Only 0 counts as scheduled. Because the field starts at 1, a bean built without setting it
     * is treated as sent at once.
     */
    public boolean isScheduleSend() {
        return isSendFlag == 0;
    }

    public int getIsCancel() {
        return isCancel;
    }

    public void setIsCancel(int isCancel) {
        this.isCancel = isCancel;
    }

    public int getIs_authoritative() {
        return is_authoritative;
    }

    public void setIs_authoritative(int is_authoritative) {
        this.is_authoritative = is_authoritative;
    }

    /**
     * Only exactly 1 is official; 0, the default, and any other value are not.
     */
    public boolean isAuthoritative() {
        return is_authoritative == 1;
    }

    public int getIs_receipt() {
        return is_receipt;
    }

    public void setIs_receipt(int is_receipt) {
        this.is_receipt = is_receipt;
    }

    public int getIs_receipted_flag() {
        return is_receipted_flag;
    }

    public void setIs_receipted_flag(int is_receipted_flag) {
        this.is_receipted_flag = is_receipted_flag;
    }

    public boolean isMark() {
        return is_receipt == 1;
    }

    /**
     * Needs both the kind and the flag. is_receipt 1 with flag 1 is marked, but is_receipt 1 with
     * flag 2 is neither marked nor answered.
     */
    public boolean isMarked() {
        return isMark() && is_receipted_flag == 1;
    }

    public boolean isReceipt() {
        return is_receipt == 2;
    }

    /**
     * Likewise, is_receipt 2 with flag 2 is answered. A flag of 1 on such a notice does not count,
     * and isMarked stays false because the kind is not 1.
     */
    public boolean isReceipted() {
        return isReceipt() && is_receipted_flag == 2;
    }

    public String getReceipt_opt() {
        return receipt_opt;
    }

    public void setReceipt_opt(String receipt_opt) {
        this.receipt_opt = receipt_opt;
    }

    public String getReceipt_opt_info() {
        return receipt_opt_info;
    }

    public void setReceipt_opt_info(String receipt_opt_info) {
        this.receipt_opt_info = receipt_opt_info;
    }

    public String getReceipt_opt_json() {
        return receipt_opt_json;
    }

    public void setReceipt_opt_json(String receipt_opt_json) {
        this.receipt_opt_json = receipt_opt_json;
    }

    public String getSms_content() {
        return sms_content;
    }

    public void setSms_content(String sms_content) {
        this.sms_content = sms_content;
    }

    /**
     * The getter (isRead) and the setter (setIs_read) are named differently, but both work on the
     * field is_read.
     */
    public boolean isRead() {
        return is_read;
    }

    public void setIs_read(boolean is_read) {
        this.is_read = is_read;
    }

    public boolean isCollected() {
        return is_collected;
    }

    public void setIs_collected(boolean is_collected) {
        this.is_collected = is_collected;
    }

    public MsgReadState getReadState() {
        return readState;
    }

    public void setReadState(MsgReadState readState) {
        this.readState = readState;
    }

    public EntryEntity getExtraForEntry() {
        return extraForEntry;
    }

    public void setExtraForEntry(EntryEntity extraForEntry) {
        this.extraForEntry = extraForEntry;
    }

    /**
     * What a list entry (msg_type 10086/10087) shows: its kind (0 app messages, 1 system
     * messages), the count to show and the latest message behind it.
     */
    public static class EntryEntity implements Serializable {
        public int entryType;
        public int unreadCount;
        /**
         * A full NoticeBean, so serializing an entry also serializes the message it wraps, and
         * that message may itself hold an entry.
         */
        public NoticeBean relatedAppMessage;
    }
}
