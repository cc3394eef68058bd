package com.prirarix.whistle.common.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Who has read, marked or answered one sent notice: the counts and the people of each kind, the
 * sending state and, for notices with an SMS copy, the SMS state.
 */
public class MsgReadState implements Serializable {

    private String msg_id;
    /**
     * Counts are kept apart from the user lists and never recomputed from them.
     */
    private int readed_count;
    private int unread_count;
    private int receipted_count;
    private int unreceipt_count;
    private List<UserBean> readed_usrlist;
    private List<UserBean> unread_usrlist;
    private List<UserBean> receipted_usrlist;
    private List<UserBean> unreceipt_usrlist;
    /** local time of the last refresh, in milliseconds */
    private long update_time;
    /** 1 sent at once, 0 waiting for its scheduled time */
    private int isSendFlag = 1;
    /** 1 sent, 2 still being sent */
    private int send_status;
    /** see Constants.SMSViewState */
    private int sms_status;
    /** when the SMS copy goes out, in seconds */
    private long sms_time;
    /** 1 when every SMS was delivered */
    private int all_success;
    /**
     * Only 1 counts as deleted; a missing field reads as 0.
     */
    private int delete_flag;
    /** people whose SMS failed, and how many they are in all */
    private List<UserBean> list;
    /**
     * num is the total of failed people and may exceed list's size.
     */
    private int num;

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public int getReaded_count() {
        return readed_count;
    }

    public void setReaded_count(int readed_count) {
        this.readed_count = readed_count;
    }

    public int getUnread_count() {
        return unread_count;
    }

    public void setUnread_count(int unread_count) {
        this.unread_count = unread_count;
    }

    public int getReceipted_count() {
        return receipted_count;
    }

    public void setReceipted_count(int receipted_count) {
        this.receipted_count = receipted_count;
    }

    public int getUnreceipt_count() {
        return unreceipt_count;
    }

    public void setUnreceipt_count(int unreceipt_count) {
        this.unreceipt_count = unreceipt_count;
    }

    /**
     * Lists are returned as stored and are null when the reply omits them.
     */
    public List<UserBean> getReaded_usrlist() {
        return readed_usrlist;
    }

    public List<UserBean> getUnread_usrlist() {
        return unread_usrlist;
    }

    public List<UserBean> getReceipted_usrlist() {
        return receipted_usrlist;
    }

    public List<UserBean> getUnreceipt_usrlist() {
        return unreceipt_usrlist;
    }

    public long getUpdate_time() {
        return update_time;
    }

    /**
     * Local milliseconds, unlike sms_time, which is in seconds.
     */
    public void setUpdate_time(long update_time) {
        this.update_time = update_time;
    }

    /**
     * 1 when the reply lacks the field, since it starts at 1; the other ints start at 0.
     */
    public int getIsSendFlag() {
        return isSendFlag;
    }

    public void setIsSendFlag(int isSendFlag) {
        this.isSendFlag = isSendFlag;
    }

    public int getSend_status() {
        return send_status;
    }

    public void setSend_status(int send_status) {
        this.send_status = send_status;
    }

    public int getSms_status() {
        return sms_status;
    }

    /**
     * Seconds; multiply by 1000 for milliseconds, e.g. 1500000000 gives 1500000000000.
     */
    public long getSms_time() {
        return sms_time;
    }

    /**
     * Raw int; only 1 means every SMS was delivered.
     */
    public int getAll_success() {
        return all_success;
    }

    public boolean isDeleted() {
        return delete_flag == 1;
    }

    public List<UserBean> getList() {
        return list;
    }

    public int getNum() {
        return num;
    }
}
