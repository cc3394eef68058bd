package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * Reply of getMsgList: a page of the notices the user sent.
 */
public class MySendNoticeList {

    private List<MySendNoticeBean> msg_info;

    /**
     * Null when the reply has no msg_info, so check before iterating.
     */
    public List<MySendNoticeBean> getMsg_info() {
        return msg_info;
    }
}
