package com.prirarix.whistle.module.notice.view;

import android.app.Dialog;

import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;

final class ReceiptEmailDialog$3 extends HttpCallback {
    final ReceiptEmailDialog this$0;
    private final Dialog val$dialog;

    ReceiptEmailDialog$3(ReceiptEmailDialog this$0, Dialog dialog) {
        this.this$0 = this$0;
        this.val$dialog = dialog;
    }

    @Override
    public final void onSuccess(HttpResponse2 response) {
        this.val$dialog.dismiss();
        DataObject data = (DataObject) response.data;
        ToastUtils.show(data.isOk() ? "" : "");
        this.this$0.dismiss();
    }
}
