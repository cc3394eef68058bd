package com.prirarix.whistle.common.entity;

/**
 * Reply of getUserRecvGiftDetail: one received gift.
 */
public class RecvGiftDetail {

    private ReceiveGiftList.ReceiveGiftBean recv_gift;

    /**
     * Null when the reply has no recv_gift. It has the same shape as an entry of a gift list.
     */
    public ReceiveGiftList.ReceiveGiftBean getRecv_gift() {
        return recv_gift;
    }
}
