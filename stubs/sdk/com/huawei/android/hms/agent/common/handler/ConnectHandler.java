// Stand-in for the Huawei HMS push agent: written for this project, not the vendor's code.
package com.huawei.android.hms.agent.common.handler;

/**
 * Result of connecting to HMS: 0 when connected, an error code otherwise.
 */
public interface ConnectHandler {

    void onConnect(int rst);
}
