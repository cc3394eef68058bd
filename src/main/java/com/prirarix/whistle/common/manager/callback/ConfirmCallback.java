package com.prirarix.whistle.common.manager.callback;

/**
 * Answer of a step the user or the server may confirm or cancel.
 */
public interface ConfirmCallback {
    /**
     * Called when the step goes ahead.
     */
    void onConfirm();

    void onCancel();
}
