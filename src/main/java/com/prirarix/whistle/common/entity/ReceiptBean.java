package com.prirarix.whistle.common.entity;

/**
 * The user's own answer to a notice that asks for one: the chosen option and the remark.
 */
public class ReceiptBean {

    private String receipt_opt;
    private String receipt_opt_info;

    /**
     * Same key names as NoticeBean.receipt_opt and receipt_opt_info.
     */
    public String getReceipt_opt() {
        return receipt_opt;
    }

    public String getReceipt_opt_info() {
        return receipt_opt_info;
    }
}
