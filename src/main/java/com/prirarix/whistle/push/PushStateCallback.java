package com.prirarix.whistle.push;

import com.huawei.android.hms.agent.a.a.a_2;
import com.prirarix.whistle.common.utils.AppLogger;

/**
 * Logs the push state result reported after the HMS token request.
 */
final class PushStateCallback implements a_2 {
    @Override
    public void a(final int rst) {
        AppLogger.debug(PushHelper.TAG, "HMSAgent getPushState callback --> " + rst);
    }
}
