// Stand-in for the Getui push SDK: written for this project, not the vendor's code.
package com.igexin.sdk.message;

/**
 * A pass-through message: the payload the app server pushed, as bytes.
 */
public class GTTransmitMessage {
    private final byte[] payload;

    public GTTransmitMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
