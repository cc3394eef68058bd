package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * Reply of getMsgInfo: the requested messages.
 */
public class GetMessageInfoResult {

    /**
     * Null when msg_info is absent; check before looping.
     */
    private List<NoticeBean> msg_info;

    public List<NoticeBean> getMsg_info() {
        return msg_info;
    }
}
