// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate;

/**
 * Result of an operation that answers with a value.
 */
public interface EMValueCallBack<T> {

    void onSuccess(T value);

    void onError(int code, String error);
}
