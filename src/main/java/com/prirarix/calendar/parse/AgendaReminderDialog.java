/*
 * Shows a reminder popup for one occurrence of an agenda item on the given activity. For repeating
 * items it first checks the item's deleted and finished day lists against the occurrence, and
 * returns without a popup when that day was deleted; non-repeating items use the item's state
 * instead. A finished occurrence gets a layout with only a close button. An open one is filled
 * with title, time, location and importance, and gets a confirm button wired to
 * FinishClickListener.
 */
package com.prirarix.calendar.parse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prirarix.baselib.util.TimeUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.calendar.R;
import com.prirarix.calendar.model.AgendaBean;

import java.util.Iterator;
import java.util.List;

public final class AgendaReminderDialog {
    /**
     * 提醒弹窗
     *
     * @param topActivity 当前Activity
     * @param bean        日程
     * @param occurrence  本次显示日期（秒）
     */
    public static void showReminderDialog(final Activity topActivity, final AgendaBean bean, final long occurrence) {
        // 重复日程：本次已被删除则不弹窗
        boolean isDeleted = false;
        // An item counts as repeating only when its type is not 1 and its repeat setting is
        // nonzero. The occurrence and the stored days are in seconds, so both are scaled to
        // milliseconds for the same-day test. A null or empty list means no day was deleted.
        if (bean.getAgendaType() != 1 && bean.getRepeats() != 0) {
            final List<Long> delDays = bean.getDelDays();
            if (delDays != null && delDays.size() > 0) {
                for (final long day : delDays) {
                    if (TimeUtils.isSameDay(occurrence * 1000L, day * 1000L)) {
                        isDeleted = true;
                        break;
                    }
                }
            }
        }

        if (isDeleted) {
            return;
        }

        boolean isFinished = false;
        // This uses the same repeating test as above. A repeating item is finished per day through
        // finishDays, so one finished day leaves the other occurrences open; otherwise state 1
        // marks the whole item as done.
        if (bean.getAgendaType() != 1 && bean.getRepeats() != 0) {
            final List<Long> finishDays = bean.getFinishDays();
            if (finishDays != null && finishDays.size() > 0) {
                for (final long day : finishDays) {
                    if (TimeUtils.isSameDay(occurrence * 1000L, day * 1000L)) {
                        isFinished = true;
                        break;
                    }
                }
            }
        } else {
            if (bean.getState() == 1) {
                isFinished = true;
            }
        }

        final int layoutId = isFinished ? R.layout.calendar_agenda_finish_dialog_layout
                : R.layout.calendar_agenda_remind_dialog_layout;
        final View view = LayoutInflater.from(topActivity).inflate(layoutId, null);
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        final Dialog dialog = new AlertDialog.Builder(topActivity, R.style.calendar_remind_dialog)
                .setCancelable(false)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        if (bean != null) {
            view.findViewById(R.id.btn_close).setOnClickListener(new CloseClickListener(dialog));

            if (!isFinished) {
                final TextView tvTitle = view.findViewById(R.id.tv_title);
                if (!TextUtils.isEmpty(bean.getTitle())) {
                    tvTitle.setText(bean.getTitle());
                }
                final TextView tvDate = view.findViewById(R.id.tv_date);
                tvDate.setText(AgendaTimeFormat.formatLocalizedDateTime(occurrence * 1000));

                final TextView tvLocation = view.findViewById(R.id.tv_location);
                if (TextUtils.isEmpty(bean.getLocation())) {
                    // INVISIBLE rather than GONE keeps the row's space, so the layout does not
                    // shift when there is no location.
                    tvLocation.setVisibility(View.INVISIBLE);
                } else {
                    tvLocation.setText(bean.getLocation());
                    tvLocation.setVisibility(View.VISIBLE);
                }

                final TextView tvImport = view.findViewById(R.id.tv_import);
                // Importance 0 means no priority and hides the badge. Other values index the
                // ImportanceStyles tables, so they must be 1 to 3.
                if (bean.getImportance() == 0) {
                    tvImport.setVisibility(View.INVISIBLE);
                } else {
                    tvImport.setVisibility(View.VISIBLE);
                    tvImport.setBackground(UiUtils.createRoundedDrawable(Color.parseColor(ImportanceStyles.getTintColor(bean.getImportance())), 14, 255));
                    tvImport.setText(ImportanceStyles.getImportanceLabel(bean.getImportance()));
                    tvImport.setTextColor(Color.parseColor(ImportanceStyles.getTextColor(bean.getImportance())));
                }

                view.findViewById(R.id.btn_confirm).setOnClickListener(new FinishClickListener(bean, occurrence, dialog));
            }
        }

        // show() makes the AlertDialog build its own layout, so the custom view is set afterwards;
        // if it were set before, it would be replaced.
        dialog.show();
        dialog.setContentView(view);
    }
}
