/*
 * Wraps another HttpCallback and rewrites the timestamps of a successful message-info reply before
 * passing it on. Every NoticeBean's send_time is scaled from seconds to milliseconds, and its
 * recv_time is set to the local clock. Failed responses reach the wrapped callback unchanged.
 */
package com.prirarix.whistle.common.http;

import com.prirarix.whistle.common.entity.GetMessageInfoResult;
import com.prirarix.whistle.common.entity.NoticeBean;

import java.util.List;

public final class MsgInfoCallback extends HttpCallback {
    public MsgInfoCallback(HttpCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(HttpResponse2 response) {
        DataObject<GetMessageInfoResult> result = (DataObject<GetMessageInfoResult>) response.data;
        if (result.isOk()) {
            List<NoticeBean> list = result.getData().getMsg_info();
            for (NoticeBean bean : list) {
                // Scales by 1000, e.g. 1500 becomes 1500000; running this twice on the same bean
                // would scale it again.
                bean.setSend_time(bean.getSend_time() * 1000);
                bean.setRecv_time(System.currentTimeMillis());
            }
        }
        callback.onResponse(response);
    }

    private final HttpCallback callback;
}
