/*
 * Lets the user rate and comment on the app whose id arrives in the "app_id" extra. A text watcher
 * keeps a trimmed-length counter against 140 and enables the commit button only for non-blank
 * text. Commit checks the rating, the text and the network, then sends a GET request and, on
 * success, returns result code 100 and closes. Particular server status codes either show an
 * app-disabled confirmation or close the screen with a message.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.widget.AnanEditText;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;

public class AppCommentActivity extends SwipeBackActivity {

    private RatingBar ratingBar;
    private String appId;
    AnanEditText commentEdit;
    TextView wordsLimitView;
    TextView commitView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_layout);
        commentEdit = (AnanEditText) $(R.id.comment_content_et);
        ratingBar = (RatingBar) $(R.id.comment_ratingBar);
        wordsLimitView = (TextView) $(R.id.comment_words_limit);

        setIphoneTitle(R.string.comment);
        // Without this extra, the request is sent with a null app_id.
        appId = getIntent().getStringExtra("app_id");
        wordsLimitView.setText("0/140");
        commentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The counter and the commit button use the trimmed length, so text of only spaces
                // keeps commit disabled and shows 0. commitView comes from createRightView and
                // must exist before the first text change.
                int len = s.toString().trim().length();
                commitView.setEnabled(len > 0);
                wordsLimitView.setText(len + "/" + 140);
                if (s.length() == 140) {
                    showToast("字数已超出上限");
                }
            }
        });

        commentEdit.setOnOverstepListener(new AnanEditText.OnOverstepListener() {

            @Override
            public void onOverstep() {
                showToast("字数已超出上限");
            }
        });

        commentEdit.clearFocus();
    }

    @Override
    protected int getAnimType() {
        return 1;
    }

    @Override
    protected View createLeftView() {
        return generateTextLeftView(R.string.cancel);
    }

    @Override
    protected View createRightView() {
        commitView = generateTextRightView(R.string.commit);
        commitView.setEnabled(false);
        commitView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WhistleUtils.hideSoftInput(AppCommentActivity.this);

                // Validation order: no rating first, then blank text, then no network. Each
                // failure stops the submit before the loading state is shown.
                if (ratingBar.getRating() == 0) {
                    ToastUtils.makeText(AppCommentActivity.this, R.string.comment_rating_null, Toast.LENGTH_SHORT).show();
                    return;

                } else if (commentEdit.getText().toString().trim().length() == 0) {
                    ToastUtils.makeText(AppCommentActivity.this, R.string.comment_et_null, Toast.LENGTH_SHORT).show();
                    return;

                } else if (!WhistleUtils.isNetworkAvailable((Context) AppCommentActivity.this)) {
                    return;
                }

                setLoadingViewState(1);
                DefaultResponseListener listener = new DefaultResponseListener(actLoadingView) {

                    @Override
                    public void onSuccess(HttpResponse2 response) {
                        super.onSuccess(response);
                        AppCommentActivity.this.showToast(R.string.comment_succeed);
                        Intent data = new Intent(AppCommentActivity.this, AppCommentFragment.class);
                        // Result code 100 with this intent is what tells the caller that a comment
                        // was posted.
                        AppCommentActivity.this.setResult(100, data);
                        AppCommentActivity.this.finish();
                    }

                    @Override
                    public void onFailure(HttpResponse2 response) {
                        AppCommentActivity.this.dismissLoadingView();
                        // Status 60082 shows the app-disabled dialog, and confirming it closes
                        // this screen. Every other failure goes through the default handling.
                        if (((DataObject) response.data).getStatus() == 60082) {
                            DisplayUtils.confirmAppDisable(AppCommentActivity.this, appId, new ContinuousClickListener() {

                                @Override
                                public void onContinuousClick(View v) {
                                    AppCommentActivity.this.finish();
                                }
                            });
                        } else {
                            super.onFailure(response);
                        }
                    }

                    @Override
                    protected String getErrorText(int code) {
                        // For code 60028 the screen closes at the moment the error text is built,
                        // and that text is still returned for display.
                        if (code == 60028) {
                            AppCommentActivity.this.finish();
                            return "您已评论过此应用";
                        }
                        return super.getErrorText(code);
                    }

                };
                listener.hideLoadingOnError = true;
                HashMap<String, String> params = new HashMap<>();
                params.put("app_id", appId);
                // The trimmed comment is URL-encoded because it travels as a GET parameter.
                params.put("comment", URLEncoder.encode(commentEdit.getText().toString().trim()));
                // The score is the rating truncated to an int, so 3.5 stars are sent as "3".
                params.put("score", String.valueOf((int) ratingBar.getRating()));
                Type type = new TypeToken<DataObject<String>>() {
                }.getType();
                HttpDispatcher.dispatch(new HttpResponse2(400008, "m=comment&a=add", params, listener, type,
                        HttpRequest.HttpMethod.GET));
            }

        });
        return commitView;
    }

    @Override
    public void finish() {
        super.finish();
        // The soft keyboard is hidden on every exit path, including a successful submit and the
        // dialog or error-driven closes.
        WhistleUtils.hideSoftInput(this);
    }

}
