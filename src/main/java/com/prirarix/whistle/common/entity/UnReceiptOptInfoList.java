package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * Reply of getReceiptOptInfoDetail: a page of the people who chose one option, each with the
 * remark (receipt_opt_info) they added.
 */
public class UnReceiptOptInfoList {

    private List<UserBean> opt_user_list;

    /**
     * Null when absent. Each UserBean carries its remark in receipt_opt_info.
     */
    public List<UserBean> getOpt_user_list() {
        return opt_user_list;
    }
}
