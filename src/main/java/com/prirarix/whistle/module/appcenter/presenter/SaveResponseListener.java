/*
 * Handles the result of saving app changes. On success, after the base handling, it shows a toast
 * on the presenter's view, tells the view the save finished and sends an app-wide broadcast. A
 * failure gets only the base handling.
 */
package com.prirarix.whistle.module.appcenter.presenter;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.module.appcenter.view.AppManageView;

/**
 * 应用保存结果
 */

public final class SaveResponseListener extends DefaultResponseListener {

    /**
     * The view is read from this presenter at callback time. It must implement AppManageView, or
     * the casts in onSuccess fail.
     */
    final MyAppManagerPresenter presenter;

    public SaveResponseListener(MyAppManagerPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onSuccess(HttpResponse2 httpResponse2) {
        super.onSuccess(httpResponse2);
        ((AppManageView) presenter.view).showToast("保存成功");
        ((AppManageView) presenter.view).onSaved();
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_receive_service_manager_edit");
    }

    @Override
    public final void onFailure(HttpResponse2 httpResponse2) {
        super.onFailure(httpResponse2);
    }

}
