/*
 * Inflates its layout into itself and is filled by setContent, which can be called again on the
 * same row. contentBean and deleteView are public, so outside code can attach a delete handler and
 * read which type the row holds. showDelete uses GONE, so a hidden button takes no space.
 */
package com.prirarix.calendar.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.calendar.R;

import java.io.Serializable;

/**
 * A row of the calendar type settings: the type's colour and name, and a delete button.
 */
public class SettingItemView extends LinearLayout {

    public ContentBean contentBean;
    public View deleteView;
    private View colorView;
    private TextView nameView;

    public SettingItemView(Context context) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Inflated with this view as the root, so the layout's views become children of the row
        // and the lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.calendar_setting_item_view, this);
        deleteView = findViewById(R.id.iv_setting_item_delete);
        colorView = findViewById(R.id.view_setting_item_color);
        nameView = findViewById(R.id.tv_setting_item_name);
    }

    public SettingItemView setContent(ContentBean contentBean) {
        this.contentBean = contentBean;
        nameView.setText(contentBean.itemNameText);
        // The add entry has no colour yet.
        if (TextUtils.isEmpty(contentBean.color)) {
            // INVISIBLE keeps the colour slot's space, so the name lines up with the names in
            // coloured rows.
            colorView.setVisibility(INVISIBLE);
        } else {
            // The background must be a GradientDrawable or the cast fails. mutate() gives this row
            // its own drawable before recolouring, so rows sharing the background resource don't
            // all take the last colour. parseColor throws on a string it can't read.
            colorView.setVisibility(VISIBLE);
            ((GradientDrawable) colorView.getBackground().mutate()).setColor(Color.parseColor(contentBean.color));
        }
        return this;
    }

    public void showDelete(boolean show) {
        deleteView.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * A calendar type: its name, its colour ("#rrggbb") and its place in the list.
     */
    public static class ContentBean implements Serializable {
        public String itemNameText;
        public String color;
        public int index;

        public ContentBean(String itemNameText, String color, int index) {
            this.itemNameText = itemNameText;
            this.color = color;
            this.index = index;
        }
    }
}
