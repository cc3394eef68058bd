/*
 * Gives callers a base HttpCallback that drives an optional loading view and toast from the
 * reply's DataObject result. onResponse is the only entry point. Replies whose data is not a
 * DataObject, null included, reach only onFinish and never onSuccess or onFailure. Subclasses
 * override the hooks and call super to keep the view and toast handling.
 */
package com.prirarix.whistle.common.http;

import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;

/**
 * Handles the usual reply: onSuccess for an ok DataObject; otherwise onFailure shows the error as
 * a toast and the loading view's error state, and onError follows. onFinish runs after either.
 */
public class DefaultResponseListener<T> extends HttpCallback<T> {
    protected WhistleLoadingView loadingView;
    /**
     * Once non-empty, this value is kept across replies. So text set by setErrorMessageRes, or by
     * an earlier failure on the same listener, wins over the server's message.
     */
    public String errorMessage;
    public boolean showToast;
    /**
     * False unless a caller sets it. While false, a failure puts the view into an error state
     * instead of hiding it.
     */
    public boolean hideLoadingOnError;
    /**
     * Shown for status 404 (this one) and 408 (the next one). ErrorJson builds its 404 and 408
     * bodies from the same resource pair.
     */
    private int networkErrorRes = R.string.network_Unavailable;
    private int serviceErrorRes = R.string.service_unavailable_wording;

    public DefaultResponseListener(WhistleLoadingView loadingView, boolean showToast) {
        this.loadingView = loadingView;
        this.showToast = showToast;
    }

    /**
     * No loading view, and toasts are on.
     */
    public DefaultResponseListener() {
        this(null);
    }

    public DefaultResponseListener(WhistleLoadingView loadingView) {
        this(loadingView, true);
    }

    @Override
    public void onResponse(HttpResponse2<T> response) {
        if (response.data instanceof DataObject) {
            if (((DataObject) response.data).isOk()) {
                onSuccess(response);
            } else {
                onFailure(response);
                onError(response);
            }
        }
        onFinish(response);
    }

    public void onSuccess(HttpResponse2<T> response) {
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    public void onFailure(HttpResponse2<T> response) {
        DataObject data = (DataObject) response.data;

        // Priority order: the preset text, then the reply's msg, then a fixed fallback string.
        errorMessage = TextUtils.isEmpty(errorMessage) ? data.getMsg() : errorMessage;
        errorMessage = TextUtils.isEmpty(errorMessage) ? "数据获取失败" : errorMessage;
        int status = data.getStatus();

        if (loadingView != null) {
            if (hideLoadingOnError) {
                loadingView.hide();
            } else {
                // Any status other than 404 and 408 keeps state 2. No break is needed after 408
                // because it is the last case.
                int state = 2;
                switch (status) {
                    case 404:
                        state = 4;
                        break;
                    case 408:
                        state = 5;
                }
                loadingView.setState(state);
            }
        }

        if (showToast) {
            // For 404 and 408 the toast shows the fixed resource text. For every other status,
            // getErrorText returns empty and the toast falls back to errorMessage.
            String errorMsg = getErrorText(status);
            ToastUtils.show(TextUtils.isEmpty(errorMsg) ? errorMessage : errorMsg);
        }
    }

    /**
     * Called after onFailure.
     */
    public void onError(HttpResponse2<T> response) {
    }

    /**
     * Called after every reply, whatever its result.
     */
    public void onFinish(HttpResponse2<T> response) {
    }

    /**
     * Returns an empty string for any code except 404 and 408. onFailure treats that empty string
     * as "use errorMessage instead".
     */
    protected String getErrorText(int errorCode) {

        String errorMsg = "";
        switch (errorCode) {
            case 404:
                errorMsg = WhistleApplication.getInstance2().getResources().getString(networkErrorRes);
                break;
            case 408:
                errorMsg = WhistleApplication.getInstance2().getResources().getString(serviceErrorRes);
                break;
        }
        return errorMsg;
    }

    public final void setErrorMessageRes(@StringRes int resid){
        // Needs the application instance. The text is resolved at this call, in the locale current
        // at that moment.
        errorMessage = WhistleApplication.getInstance2().getResources().getString(resid);
    }

    public final void setLoadingView(WhistleLoadingView loadingView){
        this.loadingView = loadingView;
    }
}
