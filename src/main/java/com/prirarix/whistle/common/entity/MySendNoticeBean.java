package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * One notice in the reply of getMsgList (notices the user sent), with its read and answer counts;
 * times in seconds, title and options URL-encoded.
 */
public class MySendNoticeBean {

    /**
     * Fields without a setter get their values only from the parsed reply, and their names are the
     * reply's keys, so renaming one leaves it at its default.
     */
    private String msg_id;
    private int msg_type;
    private String title;
    private String send_uid;
    private long create_time;
    private long send_time;
    /** 1 sent at once, 0 waiting for its scheduled time */
    private int isSendFlag = 1;
    private int isCancel;
    private int is_receipt;
    private int is_authoritative;
    private String receipt_opt_json;
    private int receipted_count;
    private int unreceipt_count;
    private List<UnreadState> unRead;

    public String getMsg_id() {
        return msg_id;
    }

    public int getMsg_type() {
        return msg_type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSend_uid() {
        return send_uid;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public long getSend_time() {
        return send_time;
    }

    public void setSend_time(long send_time) {
        this.send_time = send_time;
    }

    /**
     * Defaults to 1 when the reply leaves the flag out, so such a notice counts as already sent.
     */
    public int getIsSendFlag() {
        return isSendFlag;
    }

    public int getIsCancel() {
        return isCancel;
    }

    public int getIs_receipt() {
        return is_receipt;
    }

    public int getIs_authoritative() {
        return is_authoritative;
    }

    public String getReceipt_opt_json() {
        return receipt_opt_json;
    }

    public int getReceipted_count() {
        return receipted_count;
    }

    public int getUnreceipt_count() {
        return unreceipt_count;
    }

    /**
     * Null when the reply has no unRead list; nothing here turns it into an empty list.
     */
    public List<UnreadState> getUnRead() {
        return unRead;
    }

    /**
     * How many receivers have not read the notice yet.
     */
    public static class UnreadState {
        private int count;

        public int getCount() {
            return count;
        }
    }
}
