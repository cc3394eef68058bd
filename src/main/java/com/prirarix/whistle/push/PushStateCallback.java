/*
 * Handler for the push-state query PushHelper makes after a token request. It only logs the result
 * code under PushHelper's tag.
 */
package com.prirarix.whistle.push;

import com.huawei.android.hms.agent.push.handler.GetPushStateHandler;
import com.prirarix.whistle.common.utils.AppLogger;

final class PushStateCallback implements GetPushStateHandler {
    @Override
    public void onResult(final int rst) {
        AppLogger.debug(PushHelper.TAG, "HMSAgent getPushState callback --> " + rst);
    }
}
