// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate;

/**
 * Result of an operation that answers once, such as login, logout or sending a message.
 */
public interface EMCallBack {

    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
