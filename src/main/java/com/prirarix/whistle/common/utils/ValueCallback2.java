package com.prirarix.whistle.common.utils;

/**
 * This is a single-method callback that delivers an untyped value.
 */
public abstract class ValueCallback2 {

    /**
     * Invoked when the value is available.
     */
    public abstract void onValue(Object value);

}
