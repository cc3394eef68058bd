/*
 * An edit screen for one calendar type's name and color, opened with a SettingItemView.ContentBean
 * that ARouter injects under key_item_content_data. The name appears in an edit box, which is
 * locked for most default names. A grid of color check boxes, six per row, shows colors already
 * taken by other types as checked and disabled. Tapping a box sets selectedColor. Save checks the
 * name and color, then returns a new ContentBean with the same index through setResult, or
 * finishes with no data when nothing changed.
 */
package com.prirarix.calendar.view;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.baselib.view.TitleBarActivity;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.calendar.R;
import com.prirarix.calendar.model.CalendarTypeManager;
import com.prirarix.calendar.widget.SettingItemView;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/app/calendar/calendarSetting/typeEdit")
public class CalendarTypeEditActivity extends TitleBarActivity {

    /**
     * ARouter.inject in onCreate fills this field, so it must run before contentData is read.
     */
    @Autowired(name = "key_item_content_data")
    SettingItemView.ContentBean contentData;
    /**
     * Check boxes in the same order as typeManager.getAllTypeColorList. The click handler pairs
     * them by position, so both lists must keep the same length and order.
     */
    List<CheckBox> colorBoxes = new ArrayList<>();
    List<String> customColors = new ArrayList<>();
    SettingItemView.ContentBean resultContent;
    /**
     * originalColor is the type's color on entry; selectedColor stays null until a box is clicked.
     */
    String originalColor;
    String selectedColor;
    private String originalName;
    private String newName;
    private EditText nameEdit;
    private GridLayout colorContainer;
    CalendarTypeManager typeManager;
    private View deleteView;
    private List<String> defaultNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ARouter.getInstance().inject(this);
        setIphoneTitle("类型设置");
        setContentView(R.layout.calendar_activity_calendar_type_layout);
        nameEdit = findViewById(R.id.item_name_edit);
        colorContainer = findViewById(R.id.color_container);
        deleteView = findViewById(R.id.edit_delete);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.setText("");
            }
        });
        typeManager = CalendarTypeManager.getInstance(this);
        customColors = typeManager.getCustomColorList();
        defaultNames = typeManager.getDefaultNameList();
        originalName = contentData.itemNameText;
        originalColor = contentData.color;
        nameEdit.setText(originalName);
        // Default names other than the last one in the default list cannot be renamed: the edit
        // box is disabled and its clear button hidden. The last default name and every non-default
        // name stay editable.
        if (defaultNames.contains(originalName) && !originalName.equals(defaultNames.get(defaultNames.size() - 1))) {
            nameEdit.setEnabled(false);
            deleteView.setVisibility(View.GONE);
        }
        List<String> rawColors = typeManager.getAllTypeColorList();
        final int countInOneRow = 6;
        int screenWidth = UiUtils.getScreenSize(CalendarTypeEditActivity.this).x;
        GridLayout.LayoutParams layoutParams;
        int diameter = UiUtils.dpToPx(this, 45.0F);
        for (int index = 0, len = rawColors.size(); index < len; index++) {
            final String hex = rawColors.get(index);
            layoutParams = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    , GridLayout.spec(GridLayout.UNDEFINED, 1f));
            layoutParams.height = diameter;
            // Zero width plus column weight 1 lets GridLayout stretch the cells. The gap computed
            // next spreads the space left by six circles and two 16dp side margins over five gaps.
            // Example at 1080px wide and 3px per dp: (1080 - 6*135 - 2*48) / 5 = 174 / 5 = 34px.
            layoutParams.width = 0;
            // （屏幕宽度-6个圆的总宽-左右边距）/间隙的个数
            int marginH = (screenWidth - countInOneRow * diameter - UiUtils.dpToPx(this, 16.0F) * 2) / (countInOneRow - 1);
            // Only the first six items form the top row with no top margin. The first item of each
            // row gets no left margin, so gaps fall only between circles.
            int marginV = index < countInOneRow ? 0 : UiUtils.dpToPx(this, 14.0F);
            layoutParams.setMargins(
                    index % countInOneRow == 0 ? 0 : marginH
                    , marginV, 0, 0);
            View colorItem = LayoutInflater.from(CalendarTypeEditActivity.this)
                    .inflate(R.layout.calendar_color_check_box, null);
            ((GradientDrawable) colorItem.getBackground()).setColor(Color.parseColor(hex));
            colorItem.setLayoutParams(layoutParams);
            final CheckBox colorCheckBox = colorItem.findViewById(R.id.check_box);
            // A custom color already in use starts checked. It stays clickable only when it is
            // this type's own color, so another type's color cannot be picked.
            if (customColors.contains(hex)) {
                colorCheckBox.setEnabled(hex.equals(originalColor));
                colorCheckBox.setChecked(true);
            }
            // Clears every box not locked by another type, then checks this one. That leaves at
            // most one selectable color marked, while other types' colors stay checked.
            colorCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<String> colors = typeManager.getAllTypeColorList();
                    for (int index = 0, len = colors.size(); index < len; index++) {
                        CheckBox checkBox = colorBoxes.get(index);
                        String color = colors.get(index);
                        boolean disable = customColors.contains(color) && !originalColor.equals(color);
                        if (!disable){
                            checkBox.setChecked(false);
                        }
                    }
                    colorCheckBox.setChecked(true);
                    selectedColor = hex;
                }
            });
            colorBoxes.add(colorCheckBox);
            colorContainer.addView(colorItem);
        }
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    @Override
    protected View createRightView() {
        View view = generateTextRightView("保存");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no new pick, a type whose index lies inside the custom list keeps its
                // original color. An index past that list has no color to fall back on, so the
                // user must choose one.
                if (TextUtils.isEmpty(selectedColor)) {
                    if (contentData.index < typeManager.getCustomColorList().size()) {
                        selectedColor = originalColor;
                    }
                }
                newName = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(newName)) {
                    ToastUtils.show("起个名字先！");
                } else if (TextUtils.isEmpty(selectedColor)) {
                    ToastUtils.show("选个颜色先！");
                } else if (selectedColor.equals(originalColor) && newName.equals(originalName)) {
                    finish();
                } else {
                    Intent data = new Intent();
                    // The returned bean keeps the incoming index, which tells the caller which row
                    // to update, or to append when the index lies past its lists.
                    resultContent = new SettingItemView.ContentBean(newName, selectedColor, contentData.index);
                    data.putExtra("key_item_content_data", resultContent);
                    CalendarTypeEditActivity.this.setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        return view;
    }
}
