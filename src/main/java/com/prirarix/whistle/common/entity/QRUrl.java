package com.prirarix.whistle.common.entity;

/**
 * Reply of getQRUrlStatus for a scanned link: code 2 means web_url may be opened.
 */
public class QRUrl {
    /**
     * Public fields set by the parser. A missing code reads as 0, which is not 2.
     */
    public int code;
    public String web_url;
}
