/*
 * Confirms or cancels a web login that was started by scanning a QR code, using the scanned text
 * passed in the launching intent under "result". On creation it asks the server for the scan
 * status. The login button then either sends "login" or, once the screen shows the rescan layout,
 * simply closes the page. Every request goes through ScanStatusCallback, which either stores the
 * action in pendingAction so the loading view's retry button can resend it, or switches the screen
 * between its confirm and rescan layouts. A successful login sets RESULT_OK, broadcasts the
 * scan-finish action and closes the page.
 */
package com.prirarix.whistle.module.qrcode.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.WhistleUtils;

/**
 * 扫描二维码电脑网页登陆页面
 */
public class QRCodeLoginActivity extends IphoneTitleBarActivity implements View.OnClickListener {

    /** 请求动作 */
    // 查询扫码状态
    final static int ACTION_QUERY_STATUS = 1001;
    // 登陆
    final static int ACTION_LOGIN       = 1002;
    // 取消登陆
    final static int ACTION_CANCEL      = 1003;

    /** 界面状态 */
    // 确认登陆
    final static int STATE_CONFIRM      = 1001;
    // 失败重扫
    final static int STATE_RESCAN       = 1002;

    /**
     * Scanned QR text from the intent, sent unchanged with every status query and every login or
     * cancel request; null or empty makes onCreate show the rescan layout and send nothing.
     */
    private String  scanContent;
    /**
     * Action the retry button replays. It is set when the startup network check fails (query) or
     * when a response has status 404. It starts at 0, which matches no retry case, so retry does
     * nothing until one of those sets it.
     */
    private int     pendingAction;
    /**
     * Starting at STATE_CONFIRM makes showViewState(STATE_CONFIRM) a no-op until the screen has
     * switched to rescan; the login button reads it to choose between sending login and finishing.
     */
    private int     viewState    = STATE_CONFIRM;

    private TextView failedTipsView;
    private Button   loginButton;
    private TextView cancelView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays CANCELED unless a successful login response replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        setContentView(R.layout.activity_login_qrcode);

        scanContent = getIntent().getStringExtra("result");

        // 初始化标题栏样式
        setTitleBgColor(getResources().getColor(R.color.WhiteColor));
        setIphoneTitle("");
        getTitleBarDivider().setVisibility(View.GONE);

        // 初始化控件
        failedTipsView = (TextView) findViewById(R.id.tv_qrcode_login_failed_tips);
        loginButton = (Button)findViewById(R.id.btn_login_qrcode);
        cancelView = (TextView)findViewById(R.id.tv_qrcode_login_cancel);
        loginButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        // Returning here also skips installing the retry listener below, so this screen never
        // issues a request.
        if(TextUtils.isEmpty(scanContent)) {
        	showViewState(STATE_RESCAN);
        	return;
        }
        // When the network check fails, the query is remembered so that the retry button below can
        // run it.
        if(WhistleUtils.checkNetworkQuietly(this, getAnanLoadingView())) {
            requestScanStatus();
        } else {
            pendingAction = ACTION_QUERY_STATUS;
        }

        setLoadingViewListener(new WhistleLoadingView.ActionListener() {

            @Override
            public void onRetryClick() {
                // Each branch reissues the same request with a fresh callback carrying the same
                // action.
                switch(pendingAction) {
                    case ACTION_QUERY_STATUS :
                        requestScanStatus();
                        break;

                    case ACTION_LOGIN :
                        sendWebScanStatus("login", ACTION_LOGIN);
                        break;

                    case ACTION_CANCEL :
                        sendWebScanStatus("cancel", ACTION_CANCEL);
                        break;
                }
            }

            @Override
            public void onEmptyClick(View mEmptyView) {

            }
        });
    }

    private void showViewState(int state) {
        // Calls with the current state return early, so views are only restyled on a real change.
        if(viewState == state) {
            return;
        }

        switch(state) {
            case STATE_CONFIRM :
                loginButton.setText(R.string.confirm_login);
                loginButton.setBackgroundResource(R.drawable.selector_bg_btn_login);
                failedTipsView.setVisibility(View.INVISIBLE);
                cancelView.setVisibility(View.VISIBLE);
            break;

            case STATE_RESCAN :
                loginButton.setText(R.string.rescan);
                loginButton.setBackgroundResource(R.drawable.selector_bg_btn_qrcode_failed);
                failedTipsView.setVisibility(View.VISIBLE);
                cancelView.setVisibility(View.INVISIBLE);
                break;
        }

        viewState = state;
    }

    private void requestScanStatus() {
        setLoadingViewState(1);

        // Each request sends the current user's student number together with the scanned content.
        String userCode = application.getCurrentUser().getStudent_number();
        WhistleHttpApi.getInstance().getScanStatus(userCode, scanContent, new ScanStatusCallback(actLoadingView, ACTION_QUERY_STATUS));
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btn_login_qrcode:
        	// In the rescan state the same button closes the page instead of logging in.
        	if(viewState == STATE_CONFIRM) {
                sendWebScanStatus("login", ACTION_LOGIN);
            } else {
                finish();
            }
            break;
        case R.id.tv_qrcode_login_cancel:
        	sendWebScanStatus("cancel", ACTION_CANCEL);
            break;
        }
    }

    private void sendWebScanStatus(String type, int action) {
        setLoadingViewState(1);

        String userCode = application.getCurrentUser().getStudent_number();
        WhistleHttpApi.getInstance().setWebScanStatus(userCode, scanContent, type,
            new ScanStatusCallback(actLoadingView, action));
    }

    /**
     * Carries the action that issued the request, so the response can decide whether to store it
     * for retry, restyle the page, or close it.
     */
    private final class ScanStatusCallback extends DefaultResponseListener {

        private int action;

        public ScanStatusCallback(WhistleLoadingView loadingView, int action) {
            super(loadingView);

            this.action = action;
        }

        @Override
        public void onResponse(HttpResponse2 response) {
            super.onResponse(response);

            DataObject dataObject = (DataObject)response.data;
            // Status 404 stores the action for retry and leaves the loading view as the base
            // listener left it. A not-ok status other than 404 and the three listed below changes
            // nothing here.
            if(!dataObject.isOk() && dataObject.getStatus() == 404) {
                pendingAction = action;
            } else if(!dataObject.isOk() && (dataObject.getStatus() == 8020
                || dataObject.getStatus() == 90001 || dataObject.getStatus() == 8022)) {
                // 二维码不可用，切换到重扫界面
                loadingView.hide();
                showViewState(STATE_RESCAN);
            } else if(dataObject.isOk()) {
                loadingView.hide();
                showViewState(STATE_CONFIRM);

                // A successful query leaves the page on confirm. Login and cancel both close it,
                // but only login sets RESULT_OK and broadcasts the finish action, which
                // QRDecodeActivity listens for to close itself.
                if(action == ACTION_LOGIN) {
                    setResult(Activity.RESULT_OK);
                    BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_activity_qrcode_scan_finish");
                    // 登陆成功后，关闭页面
                    finish();
                } else if(action == ACTION_CANCEL) {
                    finish();
                }
            }
        }
    }
}
