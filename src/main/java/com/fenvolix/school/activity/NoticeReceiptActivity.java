/*
 * Screen for editing a notice's receipt: a title, two required options, extra option rows and a
 * remark switch. Existing settings arrive as JSON in the launching intent and are restored at the
 * end of onCreate. Saving packs them into a ReceiptOptBean and returns it as the activity result.
 * One shared TextWatcher enables save only while both required options hold non-blank text. Extra
 * rows exist both as views in editContainer and as EditTexts in editTexts, and the add, remove and
 * template code must keep the two in step.
 */
package com.fenvolix.school.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.ReceiptOptBean;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.baselib.widget.SettingSwitch;
import com.prirarix.whistle.common.widget.CopyEditText;
import com.prirarix.whistle.common.widget.CountEditText;
import com.fenvolix.school.R;

import java.util.ArrayList;
import java.util.List;

public class NoticeReceiptActivity extends IphoneTitleBarActivity{


    /**
     * These are the inner edit fields of the two fixed counters. Both must be non-blank before
     * saving.
     */
    CopyEditText firstOptionEdit;
    CopyEditText secondOptionEdit;

    /**
     * Sent as winfo_flag: 1 while the remark switch is on, otherwise 0.
     */
    int winfoFlag = 0;
    CopyEditText titleEdit;
    LinearLayout editContainer;
    /**
     * Holds the extra rows' fields in display order; index i is shown as option i + 3.
     */
    List<EditText> editTexts;

    /**
     * Set by MouldSelectListener from the checked template and read by MouldConfirmClickListener.
     * It stays null until a template is chosen.
     */
    String[] presetOptions = null;

    private SettingSwitch remarkSwitch;

    View addOptionButton;
    private View addMouldButton;
    View deleteButton;
    private View saveButton;

    private CountEditText firstOptionCounter;
    private CountEditText secondOptionCounter;

    /**
     * Attached to the fixed fields and to every extra row. Any edit, even in an extra row,
     * rechecks only the two fixed fields.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            saveButton.setEnabled(!(TextUtils.isEmpty(firstOptionEdit.getText().toString().trim()) || TextUtils.isEmpty(secondOptionEdit.getText().toString().trim())));
        }
    };


    @Override
    protected View createLeftView() {
        return generateTextLeftView("取消");
    }

    @Override
    protected View createRightView() {
        saveButton = generateTextRightView("保存");
        // Save starts disabled until the watcher sees both required options filled.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                // The watcher's check is repeated here, and a toast is shown if either required
                // option is blank.
                if (TextUtils.isEmpty(firstOptionEdit.getText().toString().trim()) || TextUtils.isEmpty(secondOptionEdit.getText().toString().trim())) {
                    showToast("回执功能需设置选项1、2内容后保存");
                    return;
                }
                // The fixed options are stored untrimmed, while extra options are trimmed and
                // blank ones dropped. Example: extras "X", "  " and " Y " add "X" and "Y" after
                // the two fixed options.
                List<String> receiptOptList = new ArrayList();
                if (!TextUtils.isEmpty(firstOptionEdit.getText().toString().trim())) {
                    receiptOptList.add(firstOptionEdit.getText().toString());
                }
                if (!TextUtils.isEmpty(secondOptionEdit.getText().toString().trim())) {
                    receiptOptList.add(secondOptionEdit.getText().toString());
                }
                if (!ListUtils.isEmpty(editTexts)) {
                    for (EditText editText : editTexts) {
                        String option = editText.getText().toString().trim();
                        if (!TextUtils.isEmpty(option)) {
                            receiptOptList.add(option);
                        }
                    }
                }
                ReceiptOptBean b = new ReceiptOptBean();
                b.setReceipt_opt_ary(receiptOptList);
                b.setWinfo_flag(winfoFlag);
                b.setReceipt_title(titleEdit.getText().toString());
                Intent intent = new Intent();
                // This uses the same extra key that restoreFromIntent reads from the launching
                // intent.
                intent.putExtra("key_notice_receipt_opt_json", WhistleUtils.gson.toJson(b));
                intent.putExtra("key_notice_mark_receipt_flag", 2);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        return saveButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_notice_receipt_activity);
        setIphoneTitle("回执");
        // editTexts must exist before restoreFromIntent, which adds rows through addOptionView.
        editTexts = new ArrayList();
        firstOptionCounter = (CountEditText) findViewById(R.id.cet1);
        secondOptionCounter = (CountEditText) findViewById(R.id.cet2);
        firstOptionEdit = firstOptionCounter.editText;
        secondOptionEdit = secondOptionCounter.editText;
        addMouldButton = findViewById(R.id.btn_add_receipt_mould);
        editContainer = (LinearLayout) findViewById(R.id.edit_text_container);
        deleteButton = findViewById(R.id.btn_delete);
        titleEdit = (CopyEditText) findViewById(R.id.et_receipt_title);
        // The title is limited to 24 characters and also passes through the shared name filter.
        titleEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24), CommonUtils.getNameFilter()});
        addOptionButton = findViewById(R.id.btn_add_new_receipt);
        View remarkView = findViewById(R.id.setting_receipt_remark);
        ((TextView) remarkView.findViewById(R.id.setting_item_tv)).setText(R.string.setting_receipt_remark);
        remarkSwitch = (SettingSwitch) remarkView.findViewById(R.id.setting_item_switch);
        // The switch starts off, and its listener keeps winfoFlag in line with its state.
        remarkSwitch.setSwitchChecked(false);
        remarkSwitch.checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            public final void onCheckedChanged(CompoundButton buttonView, boolean isOn) {
                winfoFlag = isOn ? 1 : 0;
            }
        };
        firstOptionEdit.addTextChangedListener(textWatcher);
        secondOptionEdit.addTextChangedListener(textWatcher);
        // One listener serves both buttons and tells them apart by view id.
        addMouldButton.setOnClickListener(continuousClickListener);
        addOptionButton.setOnClickListener(continuousClickListener);
        deleteButton.setOnClickListener(new DeleteButtonClickListener(this));
        // Restoring runs last, so the fields, watcher and listeners it relies on are already set
        // up.
        restoreFromIntent();
    }

    /**
     * Initialized when the activity object is constructed, so it exists before onCreate attaches
     * it. View ids other than the two buttons are ignored.
     */
    private ContinuousClickListener continuousClickListener = new ContinuousClickListener(500) {
        @Override
        public void onContinuousClick(View v) {
            switch (v.getId()) {
                case R.id.btn_add_new_receipt:
                    addOptionView("");
                    return;
                case R.id.btn_add_receipt_mould:
                    WhistleUtils.hideSoftInput(NoticeReceiptActivity.this);
                    View dialogView = LayoutInflater.from(NoticeReceiptActivity.this).inflate(R.layout.notice_receipt_mould_dialog_view_layout, null);
                    Dialog dialog = new AlertDialog.Builder(NoticeReceiptActivity.this).create();
                    View container = dialogView.findViewById(R.id.container);
                    View cancelButton = dialogView.findViewById(R.id.cancel);
                    View confirmButton = dialogView.findViewById(R.id.confirm);
                    RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.select_panel);
                    container.setOnClickListener(null);
                    radioGroup.setOnCheckedChangeListener(new MouldSelectListener(NoticeReceiptActivity.this, confirmButton));
                    cancelButton.setOnClickListener(new MouldCancelClickListener(NoticeReceiptActivity.this, dialog));
                    confirmButton.setOnClickListener(new MouldConfirmClickListener(NoticeReceiptActivity.this, dialog));
                    // The content view is set after show(), once the AlertDialog's window exists,
                    // which replaces the dialog's default layout.
                    dialog.show();
                    dialog.setContentView(dialogView);
                    // A statistics event is counted each time the template dialog opens.
                    StatisticsUtils.onCountEvent(NoticeReceiptActivity.this, "033", StatisticsUtils.buildDomainParams());
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Appends one extra row to both editContainer and editTexts, keeping their order aligned. The
     * row is numbered child count + 3, so with 3 rows present the new one is option 6. When 7 rows
     * already exist, the new row is option 10: it gets the limit note and no divider, and the add
     * button is hidden.
     */
    final void addOptionView(String content) {
        int count = editContainer.getChildCount();
        String name;
        if (count >= 7) {
            name = "选项" + (editContainer.getChildCount() + 3) + "(最多允许10个选项)";
            addOptionButton.setVisibility(View.GONE);
        } else {
            name = "选项" + (editContainer.getChildCount() + 3);
        }
        CountEditText counter = new CountEditText(this, true, name);
        counter.deleteButton.setOnClickListener(removeOptionListener);
        if (count >= 7) {
            counter.setDividerVisible(false);
        }
        counter.deleteButton.setTag(counter);
        EditText editText = counter.editText;
        editText.setTag(counter);
        editText.addTextChangedListener(textWatcher);
        // Text is set only for non-blank content, with focus taken before setText and released
        // after. Blank content leaves the row empty.
        if (!TextUtils.isEmpty(content.trim())) {
            editText.requestFocus();
            editText.setText(content);
            editText.clearFocus();
        }
        editTexts.add(editText);
        editContainer.addView(counter);
    }


    /**
     * Each delete button's tag holds its row's counter, set in addOptionView, so the same listener
     * can serve every row.
     */
    private View.OnClickListener removeOptionListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            CountEditText counter = (CountEditText) v.getTag();
            editContainer.removeView(counter);
            if (counter != null) {
                editTexts.remove(counter.editText);
            }
            // Below 8 rows the add button shows again, since the limit is no longer reached.
            if (editContainer.getChildCount() < 8) {
                addOptionButton.setVisibility(View.VISIBLE);
            }
            // Remaining rows are renumbered by position and get their dividers back. Example:
            // removing option 4 from options 3, 4 and 5 makes the old option 5 read option 4.
            for (int i = 0; i < editTexts.size(); i++) {
                EditText editText = editTexts.get(i);
                editText.setHint("选项" + (i + 3));
                ((CountEditText) editText.getTag()).setDividerVisible(true);
            }
        }
    };

    /**
     * Fills the screen from the bean in the launching intent. The first two options go to the
     * fixed fields, the rest become extra rows, and the title and remark switch are set.
     */
    private void restoreFromIntent() {
        int i = 0;
        // Gson returns null for a null string, so a launch without the extra takes the else branch
        // and hides delete.
        ReceiptOptBean b = WhistleUtils.gson.fromJson(getIntent().getStringExtra("key_notice_receipt_opt_json"), ReceiptOptBean.class);
        if (b != null) {
            String title = b.getReceipt_title();
            titleEdit.setText(title);
            List<String> receiptOptList = b.getReceipt_opt_ary();
            if (!ListUtils.isEmpty(receiptOptList)) {
                for (int i2 = 0; i2 < receiptOptList.size(); i2++) {
                    String opt = receiptOptList.get(i2);
                    if (i2 == 0) {
                        firstOptionEdit.requestFocus();
                        firstOptionEdit.setText(opt);
                        firstOptionEdit.clearFocus();
                    } else if (i2 == 1) {
                        secondOptionEdit.requestFocus();
                        secondOptionEdit.setText(opt);
                        secondOptionEdit.clearFocus();
                    } else {
                        addOptionView(opt);
                    }
                }
                editContainer.requestFocus();
            }
            // Any flag other than 1 leaves the switch off.
            if (b.getWinfo_flag() == 1) {
                remarkSwitch.setSwitchChecked(true);
            } else {
                remarkSwitch.setSwitchChecked(false);
            }
            // i stays 0 (VISIBLE) unless both the option list and the title are empty, in which
            // case it becomes 8 (GONE). Delete is offered only when there is something to remove.
            View view = deleteButton;
            boolean noOpts = ListUtils.isEmpty(receiptOptList);
            boolean noTitle = TextUtils.isEmpty(title);
            if (noOpts && noTitle) {
                i = 8;
            }
            view.setVisibility(i);
        } else {
            deleteButton.setVisibility(8);
        }
    }
}
