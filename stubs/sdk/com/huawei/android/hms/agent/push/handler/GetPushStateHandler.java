// Stand-in for the Huawei HMS push agent: written for this project, not the vendor's code.
package com.huawei.android.hms.agent.push.handler;

/**
 * Result of a push state request: 0 when sent; the state itself arrives at the app's PushReceiver.
 */
public interface GetPushStateHandler {

    void onResult(int rst);
}
