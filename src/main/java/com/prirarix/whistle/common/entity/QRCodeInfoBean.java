package com.prirarix.whistle.common.entity;

/**
 * Reply of resolving a scanned personal QR code: the person it belongs to.
 */
public class QRCodeInfoBean {

    private RetDataBean retData;

    /**
     * Null when the reply has no retData; check it before reading my_info.
     */
    public RetDataBean getRetData() {
        return retData;
    }

    public static class RetDataBean {
        private UserBean my_info;

        public UserBean getMy_info() {
            return my_info;
        }
    }
}
