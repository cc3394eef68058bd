/*
 * Shows one gift, parsed from a JSON extra of the launch intent, and in one mode lets the user
 * pick a receiver and words and then send a gift request. onCreate parses the gift into the
 * presenter and hands it to presenter.showGift with the type extra. showGiftDetail, the
 * GiftDetailView callback, fills the views and wires the click listeners for that type. It also
 * stores giftState, giftBean and receiverUser, which the click listeners read later. A receiver
 * comes back from ContactsActivity through onActivityResult, and words come back from an
 * InputDialog through activityResultListener. The send click then either opens GiftStoreActivity
 * or dispatches a sendGift HTTP request whose result goes to SendGiftCallback.
 */
package com.prirarix.whistle.module.gift;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.view.BasePresenter2;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.ReceiveGiftList;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.ObjectTypeToken12;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.module.contact.view.ContactsActivity;
import com.prirarix.whistle.module.input.InputDialog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;

public class GiftDetailActivity extends SwipeBackActivity implements GiftDetailView {
    private ImageView iconView;
    private TextView nameView;
    private TextView priceView;
    private View userLayout;
    private TextView userTitleView;
    private TextView userView;
    private View fromArrow;
    private View wordsLayout;
    private TextView wordsView;
    private View wordsArrow;
    Button sendButton;

    /**
     * Read by initPresenter, so it has to be set before the presenter is built.
     */
    private Intent launchIntent;
    /**
     * Set from the gift's su_info or from a contact picked in ContactsActivity; the non-3002 send
     * path refuses to send while it is null.
     */
    private UserBean receiverUser;
    /**
     * Copied from the type passed to showGiftDetail; resendClickListener uses it to choose between
     * opening the store and sending a request.
     */
    private int giftState;
    private ReceiveGiftList.ReceiveGiftBean giftBean;

    @Override
    public BasePresenter2 initPresenter() {
        return new ReceiveGiftDetailPresenter<>(launchIntent);
    }

    // ==================================================
    // SwipeBackActivity
    // ==================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate because initPresenter reads this field, and mPresenter is
        // used further down this method once super.onCreate has returned.
        launchIntent = getIntent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_detail);

        iconView = (ImageView) findViewById(R.id.iv_gift_detail_icon);
        nameView = (TextView) findViewById(R.id.tv_gift_detail_name);
        priceView = (TextView) findViewById(R.id.tv_gift_detail_price);
        userLayout = findViewById(R.id.ll_gift_detail_user);
        userTitleView = (TextView) findViewById(R.id.tv_gift_detail_user_title);
        userView = (TextView) findViewById(R.id.tv_gift_detail_user);
        fromArrow = findViewById(R.id.iv_gift_detail_arrow_from);
        wordsLayout = findViewById(R.id.rl_gift_detail_words);
        wordsView = (TextView) findViewById(R.id.tv_gift_detail_words);
        wordsArrow = findViewById(R.id.iv_gift_detail_arrow_words);
        sendButton = (Button) findViewById(R.id.btn_gift_detail);

        TextWatcher sendEnabler = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {  }
            // Enables sending only while both the receiver name and the words are non-empty, for
            // example user "Ann" with empty words gives disabled; the setText calls in
            // showGiftDetail and the result handlers also run this check.
            @Override public void afterTextChanged(Editable s) {
                boolean enable = true;
                if (userView.getText().length() == 0 || wordsView.getText().length() == 0) {
                    enable = false;
                }
                sendButton.setEnabled(enable);
            }
        };
        userView.addTextChangedListener(sendEnabler);
        wordsView.addTextChangedListener(sendEnabler);

        ReceiveGiftDetailPresenter presenter = (ReceiveGiftDetailPresenter) mPresenter;
        String giftJson = presenter.intent.getStringExtra("key_gift_detail_data");
        try {
            // A missing extra makes Gson return null and a malformed string is only logged, so
            // both cases end at the null check below, which leaves the screen.
            presenter.receiveGift = WhistleUtils.gson.fromJson(giftJson, ReceiveGiftList.ReceiveGiftBean.class);
        } catch (Exception e) {
            AppLogger.error("GiftDetailPresenter", "gift info json parse error ...");
        }
        if (presenter.receiveGift == null) {
            ((GiftDetailView) presenter.view).exitWithToast();
        } else {
            // Without the type extra the screen falls back to 3003, the branch in showGiftDetail
            // that makes the receiver and words rows editable.
            int giftType = presenter.intent.getIntExtra("key_gift_detail_type", 3003);
            presenter.showGift(giftType, presenter.receiveGift);
            // 收到的礼物需要加载详情
            if (giftType == 3002) {
                presenter.loadGiftDetail();
            }
        }
        setLoadingViewListener(new WhistleLoadingView.ActionListener() {
            // Retrying from the loading view re-runs only the detail load, not the JSON parse.
            @Override public void onRetryClick() { ((ReceiveGiftDetailPresenter) mPresenter).loadGiftDetail(); }
            @Override public void onEmptyClick(View v) {  }
        });
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    // ==================================================
    // GiftDetailView
    // ==================================================
    @Override
    public final void showGiftDetail(int giftType, ReceiveGiftList.ReceiveGiftBean giftBean) {
        this.giftState = giftType;
        this.giftBean = giftBean;
        // su_info may be null; the user row then keeps its layout text and the send button stays
        // disabled through the text watcher.
        receiverUser = giftBean.getSu_info();
        ImageLoaderUtils.displayImage(iconView, giftBean.getImage(), ImageLoaderUtils.appIconOptions);
        nameView.setText(giftBean.getName());
        if (receiverUser != null) {
            userView.setText(receiverUser.getName());
        }

        switch (giftType) {
            case 3002:
                setIphoneTitle(R.string.gift_my_receive);
                // 3002 and 3001 show the int prevail price converted to text, while 3003 shows the
                // price string as given.
                priceView.setText(Integer.toString(this.giftBean.getPrevail_price()));
                wordsView.setText(this.giftBean.getSend_words());

                userTitleView.setText(R.string.gift_send_from);
                fromArrow.setVisibility(View.GONE);
                wordsArrow.setVisibility(View.GONE);

                sendButton.setText(R.string.gift_resend);
                // In this branch the button leads to the store (see resendClickListener) rather
                // than sending directly.
                sendButton.setOnClickListener(resendClickListener);
                break;

            case 3001:
                setIphoneTitle(R.string.gift_my_sent);
                priceView.setText(Integer.toString(this.giftBean.getPrevail_price()));
                wordsView.setText(this.giftBean.getSend_words());
                fromArrow.setVisibility(View.GONE);
                wordsArrow.setVisibility(View.GONE);
                // 3001 is display-only: no arrows, no send button and no click listeners on the
                // rows.
                sendButton.setVisibility(View.GONE);
                break;

            case 3003:
                setIphoneTitle(R.string.gift_send_gift);
                priceView.setText(this.giftBean.getPrice());
                // Only in 3003 are the words kept to one line here, and only there are the user
                // and words rows clickable for editing.
                wordsView.setSingleLine();
                wordsView.setText(this.giftBean.getWords());
                userLayout.setOnClickListener(contactsClickListener);
                wordsLayout.setOnClickListener(inputClickListener);
                sendButton.setOnClickListener(resendClickListener);
                break;

            // Any other type leaves the title, price, words and buttons as set by the layout.
            default:
                break;
        }
    }

    @Override
    public final void exitWithToast() {
        ToastUtils.show("");
        finish();
    }

    @Override
    public final void showLoadFailed() {
        // State 2 of the loading view is the failed state, which offers the retry wired up in
        // onCreate; state 1 is loading.
        setLoadingViewState(2);
    }

    @Override
    public final void onSendGiftSucceed() {
        ToastUtils.show("");
        finish();
    }

    @Override
    public final void showLoading() {
        setLoadingViewState(1);
    }

    @Override
    public final void hideLoading() {
        dismissLoadingView();
    }

    @Override
    public final void onSendGiftFailed() {
        // Unlike onSendGiftSucceed, this keeps the activity open so the user can try again.
        ToastUtils.show("");
    }

    private View.OnClickListener contactsClickListener = new ContinuousClickListener() {
        @Override
        public void onContinuousClick(View v) {
            Intent intent = new Intent(GiftDetailActivity.this, ContactsActivity.class);
            intent.putExtra("start_for", 2);
            // Request code 110 is the one onActivityResult matches to read the chosen receiver.
            startActivityForResult(intent, 110);
        }
    };

    private View.OnClickListener inputClickListener = new ContinuousClickListener() {
        @Override
        public void onContinuousClick(View v) {
            // The dialog reports through resultListener, not through Activity.onActivityResult, so
            // requestCode 10015 has to match the case in activityResultListener.
            InputDialog dialog = new InputDialog(GiftDetailActivity.this);
            dialog.title = "";
            dialog.hint = "";
            // Opens with the current words so that editing starts from them; input is capped at 40
            // characters.
            dialog.initialText = wordsView.getText().toString();
            dialog.confirmText = getString(R.string.finish);
            dialog.maxLength = 40;
            dialog.singleLine = false;
            dialog.inputType = 0;
            dialog.requestCode = 10015;
            dialog.resultListener = activityResultListener;
            dialog.buildDialog().show();
        }
    };

    private View.OnClickListener resendClickListener = new ContinuousClickListener() {
        @Override
        public void onContinuousClick(View v) {
            // The store gets the current receiver as JSON; every other state sends the gift
            // straight away.
            if (giftState == 3002) {
                Intent intent = new Intent(GiftDetailActivity.this, GiftStoreActivity.class);
                intent.putExtra("key_gift_detail_receiver",
                                WhistleUtils.gson.toJson(receiverUser));
                startActivity(intent);

            } else {
                if (receiverUser == null) {
                    ToastUtils.show("");
                    return;
                }
                String words = null;
                // The words are URL-encoded before they go into the query, e.g. "hi there" becomes
                // "hi+there"; words would stay null only if UTF-8 were unsupported, which Java
                // does not allow.
                try {
                    //编码，为了发送到服务器
                    words = URLEncoder.encode(wordsView.getText().toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ReceiveGiftDetailPresenter presenter = (ReceiveGiftDetailPresenter) mPresenter;
                UserBean user = receiverUser;
                SendGiftCallback listener = new SendGiftCallback(presenter);
                WhistleHttpApi api = WhistleHttpApi.getInstance();
                String userId = user.getId();
                // Gift id and price are taken from presenter.receiveGift, the object parsed in
                // onCreate, not from the giftBean field.
                String giftId = presenter.receiveGift.getGift_id();
                String price = presenter.receiveGift.getPrice();
                HashMap<String, String> params = new HashMap<>();
                params.put("recv_user_id", userId);
                params.put("gift_id", giftId);
                params.put("words", words);
                params.put("price", price);
                params.put("msgTitle", "");
                Type type = new ObjectTypeToken12().getType();
                // The GET request uses id 100052 and the gift sendGift route; the response is
                // parsed with the ObjectTypeToken12 type and passed to SendGiftCallback, which
                // holds the presenter.
                HttpDispatcher.dispatch(new HttpResponse2(100052, "m=gift&a=sendGift", params, listener, type,
                        HttpRequest.HttpMethod.GET));
            }
        }
    };

    private PreferenceManager.OnActivityResultListener activityResultListener = new PreferenceManager.OnActivityResultListener() {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // Cancelled results are ignored and any other request code falls through; the method
            // always returns false.
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case 10015: {
                        String words = data.getStringExtra("key_result_input");
                        wordsView.setText(words);
                        break;
                    }
                }
            }
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 110: {
                    // The picked receiver arrives as JSON under key_gift_detail_receiver; a parse
                    // exception returns early and keeps the previous receiver.
                    String dataStrng = data.getStringExtra("key_gift_detail_receiver");
                    UserBean userBean = null;
                    try {
                        userBean = WhistleUtils.gson.fromJson(dataStrng, UserBean.class);
                    } catch (Exception e) {
                        return;
                    }
                    receiverUser = userBean;
                    // Setting the name also runs the send-enable text watcher.
                    userView.setText(receiverUser.getName());
                    break;
                }
                default:
                    break;
            }
        }
    }
}
