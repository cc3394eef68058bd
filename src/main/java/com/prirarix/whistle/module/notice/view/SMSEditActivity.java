/*
 * Lets the user edit the reminder SMS for a notice and pick when it is sent, then returns both to
 * the caller as JSON. onCreate fills the editor either from the application's fixed template with
 * editing disabled, or from the caller's text or a default resource, and restores the time choice
 * from the intent. The time options become radio buttons spread over two RadioGroups, and
 * timeCheckListener keeps one checked across both. The last button opens a TimeSelector whose
 * TimeSelectedCallback writes this activity's package-private fields. Back and the title-bar
 * button both end in returnResult.
 */
package com.prirarix.whistle.module.notice.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.baselib.widget.AnanEditText;
import com.prirarix.baselib.widget.timeselector.TimeSelector;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.whistle.common.utils.Constants;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SMSEditActivity extends IphoneTitleBarActivity {

    private final int maxLength = 15;

    private AnanEditText contentEdit;
    private TextView wordsLimitView;
    TextView timeTipsView;
    private LinearLayout checkPanel;
    private RadioGroup shortTimeGroup;
    private RadioGroup longTimeGroup;

    /**
     * All time buttons in option order; a button's index is the selectedTimeIndex it sets and its
     * position in Constants.remindHours.
     */
    List<RadioButton> timeButtons;

    private String[] timeOptions;

    /**
     * selectedTimeIndex is the button currently checked, and checkedTimeIndex the last one whose
     * time was confirmed, so a canceled custom pick can fall back to it; customSendTime is in
     * epoch seconds.
     */
    int selectedTimeIndex = 1;
    int checkedTimeIndex = -1;
    long customSendTime;

    /**
     * contentEdited decides whether returnResult sends the text at all; a default text the user
     * never touched is left out.
     */
    private boolean contentEdited;
    private String contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIphoneTitle("");
        setContentView(R.layout.activity_sms_edit_layout);

        timeOptions = Constants.remindTimeOptions;
        contentEdit = (AnanEditText) $(R.id.edit_sms_content);
        wordsLimitView = (TextView) $(R.id.sms_words_limit);
        wordsLimitView.setText("0/45");
        timeTipsView = (TextView) $(R.id.text_time_tips);
        checkPanel = (LinearLayout) $(R.id.check_panel);
        shortTimeGroup = new RadioGroup(this);
        shortTimeGroup.setOrientation(LinearLayout.HORIZONTAL);
        longTimeGroup = new RadioGroup(this);
        longTimeGroup.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams longLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The second row gets a 9dp top margin to set it apart from the first.
        longLayoutParams.setMargins(0, UiUtils.dpToPx(this, 9.0F), 0, 0);
        longTimeGroup.setLayoutParams(longLayoutParams);
        timeButtons = new ArrayList<RadioButton>();
        createTimeButtons();
        Intent i = getIntent();

        // The intent must carry key_sms_notice_title; it is trimmed before any length check.
        String title = i.getStringExtra("key_sms_notice_title").trim();
        String appName = getResources().getString(R.string.app_name);
        // App names longer than 8 characters are cut to their first 7 before going into the text.
        if (appName.length() > 8) {
            appName = appName.substring(0, 7) + "";
        }
        // A fixed template locks the editor and is marked edited, so returnResult always includes
        // it.
        if (application.isSmsTemplateFixed()) {
            contentEdit.setEnabled(false);
            // 按模板生成短信内容
            String defaultSMSTemplate = application.smsTemplate;
            if (defaultSMSTemplate.contains("${placeholder_app_name}")) {
                defaultSMSTemplate = defaultSMSTemplate.replace("${placeholder_app_name}", appName);
            }
            // Room left for the title is 45 minus the template without its title placeholder, e.g.
            // a 30-character template leaves 15, and a 20-character title is then cut to its first
            // 14.
            int fixedSMSLength = 45 - defaultSMSTemplate.replace("${placeholder_notice_title}", "").length();
            if (title.length() > fixedSMSLength) {
                title = title.substring(0, fixedSMSLength - 1) + "";
            }
            String content = defaultSMSTemplate;
            if (defaultSMSTemplate.contains("${placeholder_notice_title}")) {
                content = defaultSMSTemplate.replace("${placeholder_notice_title}", title);
            }
            contentEdit.setText(content);
            contentEdited = true;
        } else {
            contentEdit.setEnabled(true);
            String contentText = i.getStringExtra("key_sms_content");
            // For the default text, titles over 18 characters are cut to 17.
            if (title.length() > 18) {
                title = title.substring(0, 17) + "";
            }
            // The resource default is not marked edited, so the result omits it unless the user
            // changes it; text supplied by the caller counts as edited.
            if (TextUtils.isEmpty(contentText)) {
                contentText = getResources().getString(R.string.sms_default_content, appName, title);
                contentEdit.setText(contentText);
            } else {
                contentEdit.setText(contentText);
                contentEdited = true;
            }
        }
        // The cursor moves to the end and the counter shows the starting length.
        int cEnd = contentEdit.getText().toString().length();
        contentEdit.setSelection(cEnd);

        wordsLimitView.setText(cEnd + "/45");

        // The flag indexes timeButtons, defaulting to 1; the group listener is already installed,
        // so checking the button also sets the tip and both indices.
        int timeFlag = i.getIntExtra("key_sms_send_time_flag", 1);
        timeButtons.get(timeFlag).setChecked(true);
        // Flag 5 is handled as a custom time: the stored epoch seconds are multiplied by 1000 for
        // formatting and shown as a custom tip.
        if (timeFlag == 5) {
            customSendTime = i.getLongExtra("key_sms_send_time", 0L);
            timeTipsView.setText(buildTimeTip(Constants.dateFormat.format(customSendTime * 1000L), true));
        }

        // The watcher and filters are attached only after the initial text is set, so that text
        // neither marks the content edited nor passes through the 45-character and name filters.
        contentEdit.addTextChangedListener(contentWatcher);
        contentEdit.setOnEditorActionListener(editorActionListener);
        contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(45), CommonUtils.getNameFilter()});
    }

    private TextWatcher contentWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @SuppressLint("")
        @Override
        public void afterTextChanged(Editable s) {
            // Any edit after onCreate updates the counter and marks the content edited.
            String temp = contentEdit.getText().toString();
            wordsLimitView.setText(temp.length() + "/" + 45);
            contentEdited = true;
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Enter key events are reported as handled; other editor actions are left to the
            // default behaviour.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                return true;
            }
            return false;
        }
    };

    @Override
    protected View createLeftView() {
        View v = generateDefaultLeftView();
        // The title-bar back button confirms the same way as the system back key.
        v.setOnClickListener(new ContinuousClickListener(300) {
            @Override
            public void onContinuousClick(View v) {
                confirmAndFinish();
            }
        });
        return v;
    }

    private void confirmAndFinish() {
        contentText = contentEdit.getText().toString().trim();
        // Blank content asks first; confirming still returns a result without a content field, and
        // the cancel button has no action here.
        if (TextUtils.isEmpty(contentText)) {
            WhistleUtils.showCenterDialog(SMSEditActivity.this, R.string.tips, R.string.sms_content_null_tips, R.string.ok, R.string.cancel, false, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    returnResult();
                }
            }, null);
        } else {
            returnResult();
        }
    }

    private void returnResult() {
        Intent intent = new Intent();
        // key_sms_send_time carries the selected button index, not a time.
        intent.putExtra("key_sms_send_time", selectedTimeIndex);
        JSONObject contentJson = new JSONObject();
        // time_type 0 means a preset and 1 a custom time; a preset send_time is remindHours times
        // 3600, e.g. 2 gives 7200.0, while a custom send_time is customSendTime in epoch seconds.
        JsonHelper.putInt(contentJson, "time_type", selectedTimeIndex != 5 ? 0 : 1);
        JsonHelper.putDouble(contentJson, "send_time",
                selectedTimeIndex != 5 ? Constants.remindHours[selectedTimeIndex] * 3600.0 : customSendTime);

        // Content is sent only when it was edited or templated and is not blank after trimming.
        if (contentEdited && !TextUtils.isEmpty(contentEdit.getText().toString().trim())) {
            JsonHelper.putString(contentJson, "content", contentEdit.getText().toString().trim());
        }
        intent.putExtra("key_sms_content_json", contentJson.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void createTimeButtons() {
        // The first three options go into the upper group and the rest into the lower one; both
        // rows get identical 96x32dp buttons.
        for (int i = 0; i < timeOptions.length; i++) {
            String s = timeOptions[i];
            RadioButton rb;
            RadioGroup.LayoutParams lp;
            if (i < 3) {
                lp = new RadioGroup.LayoutParams(UiUtils.dpToPx(this, 96.0F), UiUtils.dpToPx(this, 32.0F));
                lp.setMargins(0, 0, UiUtils.dpToPx(this, 9.0F), 0);
                rb = new RadioButton(this);
                rb.setLayoutParams(lp);
                rb.setText(s);
                rb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
                rb.setTextColor(getResources().getColorStateList(R.color.selector_sms_check_time_text));
                // A transparent button drawable hides the radio circle, so the background selector
                // alone shows the choice.
                rb.setButtonDrawable(android.R.color.transparent);
                rb.setGravity(Gravity.CENTER);
                rb.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_sms_time_check));
                shortTimeGroup.addView(rb);

            } else {
                lp = new RadioGroup.LayoutParams(UiUtils.dpToPx(this, 96.0F), UiUtils.dpToPx(this, 32.0F));
                lp.setMargins(0, 0, UiUtils.dpToPx(this, 9.0F), 0);
                rb = new RadioButton(this);
                rb.setLayoutParams(lp);
                rb.setText(s);
                rb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
                rb.setTextColor(getResources().getColorStateList(R.color.selector_sms_check_time_text));
                rb.setButtonDrawable(android.R.color.transparent);
                rb.setGravity(Gravity.CENTER);
                rb.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_sms_time_check));
                longTimeGroup.addView(rb);
            }
            timeButtons.add(rb);
        }
        // Both groups are added to checkPanel as two rows.
        checkPanel.addView(shortTimeGroup);
        checkPanel.addView(longTimeGroup);

        shortTimeGroup.setOnCheckedChangeListener(timeCheckListener);
        longTimeGroup.setOnCheckedChangeListener(timeCheckListener);
        // The last button is the custom-time choice: a tap checks it through the group listener
        // and also opens the TimeSelector, whose callback holds this activity.
        timeButtons.get(timeButtons.size() - 1).setOnClickListener(new ContinuousClickListener(300) {

            @Override
            public void onContinuousClick(View v) {
                TimeSelector timeSelector = new TimeSelector(SMSEditActivity.this, 15, "", new TimeSelectedCallback(SMSEditActivity.this));
                timeSelector.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        confirmAndFinish();
    }

    private RadioGroup.OnCheckedChangeListener timeCheckListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Each RadioGroup keeps only its own buttons exclusive, so checking one group clears
            // the other; that clearCheck calls back with id -1, which matches no button, so the
            // loop ends without changes.
            for (int i = 0; i < timeButtons.size(); i++) {
                RadioButton rb = timeButtons.get(i);
                // Indices 0 to 2 live in shortTimeGroup and higher ones in longTimeGroup.
                if (i < 3 && checkedId == rb.getId() && rb.isChecked()) {
                    timeTipsView.setText(buildTimeTip(rb.getText().toString(), false));
                    checkedTimeIndex = i;
                    longTimeGroup.clearCheck();
                    selectedTimeIndex = i;
                    break;
                } else if (i > 2 && checkedId == rb.getId() && rb.isChecked()) {
                    // For the last, custom button the tip and checkedTimeIndex wait for
                    // TimeSelectedCallback, keeping the previous index for a cancel.
                    if (i != timeButtons.size() - 1) {
                        timeTipsView.setText(buildTimeTip(rb.getText().toString(), false));
                        checkedTimeIndex = i;
                    }
                    shortTimeGroup.clearCheck();
                    selectedTimeIndex = i;
                    break;
                }
            }
        }
    };

    /**
     * The highlight starts at character 2, and its end assumes where each resource places the
     * date: 3 plus its length for custom tips and 7 plus its length for presets, e.g. a
     * 16-character date colors 2 to 19 or 2 to 23. Changing either string's wording means updating
     * these offsets.
     */
    final SpannableStringBuilder buildTimeTip(String date, boolean isCustomTime) {
        String tip = null;
        if (isCustomTime) {
            tip = getResources().getString(R.string.sms_time_tips_custom, date);
        } else {
            tip = getResources().getString(R.string.sms_time_tips, date);
        }
        SpannableStringBuilder spBuilder = new SpannableStringBuilder(tip);
        spBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.app_theme_color)), 2,
                (isCustomTime ? (3 + date.length()) : (7 + date.length())), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spBuilder;
    }

}
