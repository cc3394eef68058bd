/*
 * Hosts a web login-binding flow in an InnerBrowser that gives up the usual title behaviour. The
 * back arrow and the system back key work only while the web view has history. A close button is
 * shown only when the cloud config's login_bind value is 2.
 */
package com.prirarix.whistle.module.browser.view;

import android.os.Bundle;
import android.view.View;

import com.prirarix.baselib.listener.ContinuousClickListener;

public class LoginBindBrowser extends InnerBrowser {

    private View closeView;
    private View backView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIphoneTitle("");

        // closeView and backView must already be assigned by createRightView and createLeftView by
        // this point. The close button is the only way out on the first page.
        if (application.cloudConfig.getApp_cfg().getLogin_bind() == 2) {
            closeView.setVisibility(View.VISIBLE);
        } else {
            closeView.setVisibility(View.GONE);
        }
        backView.setVisibility(View.GONE);
    }

    @Override
    protected View createLeftView() {
        backView = generateDefaultLeftView();
        backView.setOnClickListener(new ContinuousClickListener() {
            @Override
            public void onContinuousClick(View v) {
                // The arrow hides itself first; checkShowBackView shows it again when history
                // remains.
                backView.setVisibility(View.GONE);
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });
        return backView;
    }

    @Override
    protected View createRightView() {
        closeView = generateTextRightView("");
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return closeView;
    }

    @Override
    public void setTitleTheme(String color) {
        // do nothing
    }

    @Override
    protected void checkShowBackView() {
        backView.setVisibility(mWebView.canGoBack() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Without web history the key press is ignored, so system back cannot leave the first
        // page.
        if (mWebView.canGoBack()) {
            super.onBackPressed();
        }
    }
}
