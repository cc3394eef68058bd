package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * What a notice asks its readers to answer (NoticeBean.receipt_opt_json): the question, the
 * options, and whether a remark may be added (winfo_flag 1).
 */
public class ReceiptOptBean {

    private String receipt_title;
    /**
     * The options in the order they are offered; NoticeBean.receipt_opt holds the one chosen.
     */
    private List<String> receipt_opt_ary;
    private int winfo_flag;

    public String getReceipt_title() {
        return receipt_title;
    }

    public void setReceipt_title(String receipt_title) {
        this.receipt_title = receipt_title;
    }

    public List<String> getReceipt_opt_ary() {
        return receipt_opt_ary;
    }

    public void setReceipt_opt_ary(List<String> receipt_opt_ary) {
        this.receipt_opt_ary = receipt_opt_ary;
    }

    public int getWinfo_flag() {
        return winfo_flag;
    }

    public void setWinfo_flag(int winfo_flag) {
        this.winfo_flag = winfo_flag;
    }

    /**
     * Only 1 allows a remark. A missing winfo_flag reads as 0 and does not.
     */
    public boolean wInfoOpened() {
        return winfo_flag == 1;
    }
}
