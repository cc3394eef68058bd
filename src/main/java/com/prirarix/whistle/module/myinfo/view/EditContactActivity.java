/*
 * Edits the current user's landline, landline short number, email and up to three
 * phone/short-number rows, then saves them all with one setUserInfo request. onCreate reads the
 * user from application, collects each child of the container as a row in contactViews, fills the
 * fields, and hides rows two and three when they hold nothing. The add and remove buttons toggle
 * row visibility, and updateAddButtonState keeps the add button in step. The finish button
 * validates the inputs, packs the visible non-empty rows into the first phone slots, and logs a
 * count event per changed field. On a successful response it copies the sent values into the
 * application's user and returns RESULT_OK.
 */
package com.prirarix.whistle.module.myinfo.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.ContactInputView;


import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditContactActivity extends IphoneTitleBarActivity {

    private ContactInputView landlineInput;

    private ContactInputView landlineCornetInput;

    private ContactInputView emailInput;

    private ViewGroup contactContainer;

    private View addButton;

    /**
     * Snapshot of the current user read in onCreate. Its values fill the inputs and are the
     * baseline the save handler compares against for statistics.
     */
    UserBean user;

    /**
     * Every child of ll_container in layout order, where indexes 0, 1 and 2 are phone rows one to
     * three. onCreate and the save handler both assume there are at least three.
     */
    List<View> contactViews = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default result, so leaving by back or by the left button reports cancelled; only a
        // successful save replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_edit_contact);
        setIphoneTitle("编辑");
        user = application.getCurrentUser();
        // 初始化联系方式属性编辑数据
        landlineInput = (ContactInputView) findViewById(R.id.civ_landline);
        landlineCornetInput = (ContactInputView) findViewById(R.id.civ_landline_cornet);
        emailInput = (ContactInputView) findViewById(R.id.civ_email);
        addButton = findViewById(R.id.btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reveals the first hidden row in list order, one row per tap. Example with three
                // rows and rows 1 and 2 hidden: the first tap shows row 1. The second tap shows
                // row 2, which is the last index, so the button itself is hidden too.
                for (int i = 0; i < contactViews.size(); i++) {
                    View view = contactViews.get(i);
                    if (view.getVisibility() == View.GONE) {
                        view.setVisibility(View.VISIBLE);
                        if (i == contactViews.size() - 1) {
                            v.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
                updateAddButtonState();
            }
        });
        contactContainer = (ViewGroup) findViewById(R.id.ll_container);
        int count = contactContainer.getChildCount();
        // Only children containing btn_remove get a remove handler, but every child is added to
        // contactViews whether or not it has one.
        for (int i = 0; i < count; i++) {
            final ViewGroup childView = (ViewGroup) contactContainer.getChildAt(i);
            View removeButton = childView.findViewById(R.id.btn_remove);
            if (removeButton != null) {
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 移除逻辑及布局
                        childView.setVisibility(View.GONE);
                        // The hidden row keeps its text and its index in contactViews, but the
                        // save handler skips GONE rows. Showing the add button again lets the row
                        // be brought back.
                        addButton.setVisibility(View.VISIBLE);
                        updateAddButtonState();
                    }
                });
            }
            contactViews.add(childView);
        }
        // Relabels the inputs of the third row. Each row reuses the civ_phone and civ_cornet ids,
        // so every lookup is made inside the row view.
        View view0 = contactViews.get(2);
        ContactInputView phoneInput = (ContactInputView) view0.findViewById(R.id.civ_phone);
        ContactInputView cornetInput = (ContactInputView) view0.findViewById(R.id.civ_cornet);
        phoneInput.setLabel("手机3");
        cornetInput.setLabel("手机3短号");
        landlineInput.setInputText(user.getLandline());
        landlineCornetInput.setInputText(user.getLandline_cornet());
        emailInput.setInputText(user.getEmail());
        // The first row is always filled and keeps its layout visibility. Rows two and three below
        // are hidden only when both their phone and short number are empty.
        view0 = contactContainer.getChildAt(0);
        phoneInput = (ContactInputView) view0.findViewById(R.id.civ_phone);
        cornetInput = (ContactInputView) view0.findViewById(R.id.civ_cornet);
        phoneInput.setInputText(user.getCelphone());
        cornetInput.setInputText(user.getPhone_cornet());
        // When the user has a bound phone, the first row's phone input is disabled and its text
        // dimmed; its text is still read and sent on save.
        if (user.hasBindPhone()) {
            phoneInput.setEnabled(false);
            phoneInput.inputView.setTextColor(phoneInput.context.getResources().getColor(R.color.text_color_b6));
        }
        view0 = contactContainer.getChildAt(1);
        phoneInput = (ContactInputView) view0.findViewById(R.id.civ_phone);
        cornetInput = (ContactInputView) view0.findViewById(R.id.civ_cornet);
        if (TextUtils.isEmpty(user.getCelphone_two()) && TextUtils.isEmpty(user.getPhone_cornet_two())) {
            view0.setVisibility(View.GONE);
        } else {
            view0.setVisibility(View.VISIBLE);
            phoneInput.setInputText(user.getCelphone_two());
            cornetInput.setInputText(user.getPhone_cornet_two());
        }
        view0 = contactContainer.getChildAt(2);
        phoneInput = (ContactInputView) view0.findViewById(R.id.civ_phone);
        cornetInput = (ContactInputView) view0.findViewById(R.id.civ_cornet);
        if (TextUtils.isEmpty(user.getCelphone_three()) && TextUtils.isEmpty(user.getPhone_cornet_three())) {
            view0.setVisibility(View.GONE);
        } else {
            view0.setVisibility(View.VISIBLE);
            phoneInput.setInputText(user.getCelphone_three());
            cornetInput.setInputText(user.getPhone_cornet_three());
        }
        updateAddButtonState();
        // 使标题栏获得焦点
        application.getMainHandler().postDelayed(new Runnable() {

            // Posted with a 200 ms delay on the application's main handler, so it runs after
            // onCreate has returned.
            @Override
            public void run() {
                View titleView = getIphoneTitleView();
                titleView.setFocusable(true);
                titleView.setFocusableInTouchMode(true);
                titleView.requestFocus();
            }
        }, 200);
    }

    /**
     * Counts visible rows and disables the add button only when exactly three are visible.
     * Example: rows 0 and 1 visible and row 2 gone gives 2, so the button stays enabled. It is
     * called after every add, every remove and the initial fill.
     */
    final void updateAddButtonState() {
        View button = addButton;
        int num = 0;
        for (View view : contactViews) {
            if (view.getVisibility() == View.VISIBLE) {
                num += 1;
            }
        }
        button.setEnabled(num == 3 ? false : true);
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    @Override
    protected View createRightView() {
        View rightView = generateTextRightView("完成");
        rightView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is validated or sent when the network check fails.
                if (WhistleUtils.checkNetworkWithToast(EditContactActivity.this)) {
                    // Email is optional: only a non-empty value is checked, in its trimmed form,
                    // and a bad one stops the save with a toast.
                    if (!TextUtils.isEmpty(emailInput.getInputText()) && !CommonUtils.isEmail(emailInput.getInputText().trim())) {
                        showToast(R.string.email_type_is_error);
                        return;
                    }
                    List<ContactPair> contacts = new ArrayList<ContactPair>();
                    // Reads only the first three rows. The toast passes i + 1, so a bad number in
                    // the second row reports 2.
                    for (int i = 0; i < 3; i++) {
                        View view = contactViews.get(i);
                        if (view.getVisibility() != View.GONE) {
                            ContactInputView phoneInput = (ContactInputView) view.findViewById(R.id.civ_phone);
                            ContactInputView cornetInput = (ContactInputView) view.findViewById(R.id.civ_cornet);
                            ContactPair contactPair = new ContactPair();
                            contactPair.phone = phoneInput.getInputText().trim();
                            contactPair.cornet = cornetInput.getInputText().trim();
                            if (!TextUtils.isEmpty(contactPair.phone) && !CommonUtils.isPhoneNumber(contactPair.phone)) {
                                showToast(getResources().getString(R.string.phone_type_is_error, String.valueOf(i + 1)));
                                return;
                            }
                            // Rows with both fields empty are dropped, so later rows move up.
                            // Example: row one empty and row two's phone filled gives contacts[0]
                            // = row two, which is sent as celphone.
                            if (!(TextUtils.isEmpty(contactPair.phone) && TextUtils.isEmpty(contactPair.cornet))) {
                                contacts.add(contactPair);
                            }
                        }
                    }
                    // Three empty padding pairs make get(0) to get(2) always valid; slots with no
                    // real row are sent as empty strings.
                    contacts.add(new ContactPair());
                    contacts.add(new ContactPair());
                    contacts.add(new ContactPair());
                    setLoadingViewState(1);
                    final Map<String, String> params = new HashMap<String, String>();
                    params.put("landline", landlineInput.getInputText().trim());
                    params.put("landline_cornet", landlineCornetInput.getInputText().trim());
                    params.put("email", emailInput.getInputText().trim());
                    params.put("celphone", contacts.get(0).phone);
                    params.put("phone_cornet", contacts.get(0).cornet);
                    params.put("celphone_two", contacts.get(1).phone);
                    params.put("phone_cornet_two", contacts.get(1).cornet);
                    params.put("celphone_three", contacts.get(2).phone);
                    params.put("phone_cornet_three", contacts.get(2).cornet);
                    // Each field whose trimmed value differs from the stored value fires one count
                    // event with its own id. A null stored value always counts as changed, because
                    // String.equals returns false for null.
                    if (!params.get("landline").equals(user.getLandline())) {
                        StatisticsUtils.onCountEvent(EditContactActivity.this, "103", StatisticsUtils.buildDomainParams());
                    }
                    if (!params.get("landline_cornet").equals(user.getLandline_cornet())) {
                        StatisticsUtils.onCountEvent(EditContactActivity.this, "104", StatisticsUtils.buildDomainParams());
                    }
                    if (!params.get("email").equals(user.getEmail())) {
                        StatisticsUtils.onCountEvent(EditContactActivity.this, "105", StatisticsUtils.buildDomainParams());
                    }
                    if (!params.get("celphone").equals(user.getCelphone())) {
                        StatisticsUtils.onCountEvent(EditContactActivity.this, "106", StatisticsUtils.buildDomainParams());
                    }
                    if (!params.get("phone_cornet").equals(user.getPhone_cornet())) {
                        StatisticsUtils.onCountEvent(EditContactActivity.this, "107", StatisticsUtils.buildDomainParams());
                    }
                    if (!params.get("celphone_two").equals(user.getCelphone_two())) {
                        StatisticsUtils.onCountEvent(EditContactActivity.this, "108", StatisticsUtils.buildDomainParams());
                    }
                    if (!params.get("phone_cornet_two").equals(user.getPhone_cornet_two())) {
                        StatisticsUtils.onCountEvent(EditContactActivity.this, "109", StatisticsUtils.buildDomainParams());
                    }
                    if (!params.get("celphone_three").equals(user.getCelphone_three())) {
                        StatisticsUtils.onCountEvent(EditContactActivity.this, "110", StatisticsUtils.buildDomainParams());
                    }
                    if (!params.get("phone_cornet_three").equals(user.getPhone_cornet_three())) {
                        StatisticsUtils.onCountEvent(EditContactActivity.this, "111", StatisticsUtils.buildDomainParams());
                    }
                    // super.onResponse runs first; only an ok DataObject then updates state,
                    // taking its values from the captured params map.
                    DefaultResponseListener listener = new DefaultResponseListener(actLoadingView) {

                        @Override
                        public void onResponse(HttpResponse2 response) {
                            super.onResponse(response);
                            if (((DataObject) response.data).isOk()) {
                                // Writes the sent values into the user the application holds at
                                // response time, not into the snapshot taken in onCreate.
                                UserBean newUser = application.getCurrentUser();
                                newUser.setLandline(params.get("landline"));
                                newUser.setLandline_cornet(params.get("landline_cornet"));
                                newUser.setEmail(params.get("email"));
                                newUser.setCelphone(params.get("celphone"));
                                newUser.setPhone_cornet(params.get("phone_cornet"));
                                newUser.setCelphone_two(params.get("celphone_two"));
                                newUser.setPhone_cornet_two(params.get("phone_cornet_two"));
                                newUser.setCelphone_three(params.get("celphone_three"));
                                newUser.setPhone_cornet_three(params.get("phone_cornet_three"));
                                setResult(RESULT_OK);
                                showToast(R.string.provate_info_ok);
                                finish();
                            }
                        }
                    };
                    // Set before the request is sent, so it is in place for any error response.
                    listener.hideLoadingOnError = true;
                    WhistleHttpApi.getInstance(EditContactActivity.this).setUserInfo(params, listener);
                }
            }
        });
        return rightView;
    }

    /**
     * Holds one row's values. Both fields start as empty strings, which is what the padding
     * entries send.
     */
    private class ContactPair implements Serializable {
        private String phone = "";

        private String cornet = "";
    }
}
