/*
 * Holds the look of the four importance levels (none, low, mid and high) as parallel tables
 * indexed 0 to 3, and applies it to radio buttons. A button id maps to an index by its position in
 * importanceButtonIds, and that index picks the tint, text and label entries.
 * applyImportanceStyles gives every button its unselected look. The select methods then paint one
 * button with the selected colors.
 */
package com.prirarix.calendar.parse;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.prirarix.calendar.R;

import java.util.Arrays;

public final class ImportanceStyles {
    private static final Integer[] importanceButtonIds = new Integer[]{
            R.id.calendar_rb_importance_non,
            R.id.calendar_rb_importance_low,
            R.id.calendar_rb_importance_mid,
            R.id.calendar_rb_importance_high,
    };

    /**
     * These are the same colors as the text table with a leading alpha byte, so unselected
     * backgrounds are a translucent wash of the text color.
     */
    private static final String[] importanceTintColors = new String[]{
            "#269B9B9B",
            "#2655C494",
            "#26FFD079",
            "#26FF999B",
    };

    private static final String[] importanceSelectedColors = new String[]{
            "#9B9B9B",
            "#55C494",
            "#FFD079",
            "#FF999B",
    };

    private static final String[] importanceTextColors = new String[]{
            "#9B9B9B",
            "#55C494",
            "#FFD079",
            "#FF999B",
    };

    private static final String[] importanceSelectedTextColors = new String[]{
            "#FFFFFF",
            "#FFFFFF",
            "#FFFFFF",
            "#FFFFFF",
    };

    private static final String[] importanceLabels = new String[]{
            "无优先级",
            "低优先级",
            "中优先级",
            "高优先级",
    };

    public static void applyImportanceStyles(final RadioGroup rgNode) {
        for (int j = 0; j < rgNode.getChildCount(); j++) {
            final RadioButton rbView = (RadioButton) rgNode.getChildAt(j);
            // Each child must be a RadioButton whose id is in the table and whose background is a
            // GradientDrawable. An unknown id would give index -1.
            final int importance = Arrays.asList(importanceButtonIds).indexOf(rbView.getId());
            final GradientDrawable drawable = (GradientDrawable) rbView.getBackground();
            drawable.setColor(Color.parseColor(importanceTintColors[importance]));
            rbView.setBackground(drawable);
            rbView.setTextColor(Color.parseColor(importanceTextColors[importance]));
        }
    }

    public static void selectImportanceById(final RadioGroup rgNode, final int id) {
        // id must be one of the four button ids. Other buttons are left unchanged;
        // applyImportanceStyles restores the unselected look.
        final int importance = Arrays.asList(importanceButtonIds).indexOf(id);
        final RadioButton rbView = rgNode.findViewById(id);
        final GradientDrawable drawable = (GradientDrawable) rbView.getBackground();
        drawable.setColor(Color.parseColor(importanceSelectedColors[importance]));
        rbView.setTextColor(Color.parseColor(importanceSelectedTextColors[importance]));
    }

    /**
     * Works like selectImportanceById, but takes the index 0 to 3 directly.
     */
    public static void selectImportanceByIndex(final RadioGroup rgNode, final int index) {
        final RadioButton rbView = rgNode.findViewById(importanceButtonIds[index]);
        final GradientDrawable drawable = (GradientDrawable) rbView.getBackground();
        drawable.setColor(Color.parseColor(importanceSelectedColors[index]));
        rbView.setTextColor(Color.parseColor(importanceSelectedTextColors[index]));
    }

    public static int indexOfImportanceId(final int id) {
        final int importance = Arrays.asList(importanceButtonIds).indexOf(id);
        // Unknown ids fall back to 0, the no-priority level, so any id outside the table returns
        // 0.
        return importance == -1 ? 0 : importance;
    }

    public static String getTintColor(final int index) {
        return importanceTintColors[index];
    }

    public static String getTextColor(final int index) {
        return importanceTextColors[index];
    }

    public static String getImportanceLabel(final int index) {
        return importanceLabels[index];
    }
}
