package com.prirarix.whistle.module.browser.view;

import com.prirarix.whistle.module.qrcode.decode.QrCodeDecoder;

/**
 * Carries the decoder that gets a still picture's code once DecodeThread has found it.
 */
public class DecodeCallbackHolder {
    /**
     * Null until a decoder is set.
     */
    public QrCodeDecoder decoder;
}
