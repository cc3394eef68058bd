/*
 * Hands the gift home reply to the presenter's view: nothing when the view is gone, a message when
 * the reply is empty or not ok, otherwise the home data.
 */
package com.prirarix.whistle.module.gift;

import com.prirarix.whistle.common.entity.GiftHomeBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;

final class GiftHomeListener extends HttpCallback {
    final GiftHomePresenter presenter;

    GiftHomeListener(GiftHomePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onResponse(HttpResponse2 response) {
        // A presenter without a view drops the late reply.
        if (this.presenter.view == null) {
            return;
        }
        if (response.data == null || !((DataObject) response.data).isOk()) {
            ((GiftHomeView) this.presenter.view).showMessage();
            return;
        }
        ((GiftHomeView) this.presenter.view).updateHome((GiftHomeBean) ((DataObject) response.data).getData());
    }
}
