/*
 * Builds a list of row texts and a list of click handlers in the same order and hands both to a
 * CommonListPopup. Each handler writes the choice into the activity's public fields and then calls
 * setAdvancedOptionsSelected with both current states, the scheduled time first and the official
 * flag second. The rows that appear depend on the arguments passed to show, not on any later
 * change in the activity.
 */
package com.prirarix.whistle.common.widget;

import android.text.TextUtils;
import android.view.View;

import com.prirarix.baselib.widget.CommonListPopup;
import com.prirarix.baselib.widget.timeselector.TimeSelector;
import com.prirarix.whistle.module.notice.view.NoticePublishActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The advanced options of a notice being written, offered in a bottom list: a scheduled send
 * time, and, for official authors, publishing as the school. Choices are written back to the
 * activity.
 */
public class AdvancedOptionsController {

    public void show(final NoticePublishActivity activity, String sendTimeText, final boolean authoritative,
                     boolean isAuthor) {
        List<String> texts = new ArrayList<>();
        List<View.OnClickListener> listeners = new ArrayList<>();
        // When a time is already set, the first row shows it; picking a new time in the selector
        // replaces sendTimeText.
        texts.add(TextUtils.isEmpty(sendTimeText) ? "定时发送" : "定时发送：" + sendTimeText);
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimeSelector(activity, "定时发送", new TimeSelector.TimeSelectorListener() {
                    @Override
                    public void onTimeSelected(String time) {
                        activity.sendTimeText = time;
                        // The official flag is read from the activity at the moment of choice, so
                        // it reports the state as it is now.
                        activity.setAdvancedOptionsSelected(true, activity.authoritativeFlag == 1);
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show();
            }
        });
        // The cancel row appears only when a time is already set.
        if (!TextUtils.isEmpty(sendTimeText)) {
            texts.add("取消定时发送");
            listeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.sendTimeText = null;
                    activity.setAdvancedOptionsSelected(false, activity.authoritativeFlag == 1);
                }
            });
        }
        if (isAuthor) {
            texts.add(authoritative ? "取消以学校官方身份发布" : "以学校官方身份发布");
            listeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // authoritativeFlag is 1 for official and 0 otherwise; the click flips the
                    // state passed in, so authoritative true writes 0 and reports false.
                    activity.authoritativeFlag = authoritative ? 0 : 1;
                    // The time state is read from the activity at click time, so a time chosen
                    // after the popup opened is kept.
                    activity.setAdvancedOptionsSelected(!TextUtils.isEmpty(activity.sendTimeText), !authoritative);
                }
            });
        }
        new CommonListPopup(activity, "高级选项", texts, listeners);
    }
}
