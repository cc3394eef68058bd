package com.prirarix.calendar.model;

import android.content.Context;

import java.util.List;

/**
 * The texts of the agenda options; an agenda stores the index of the chosen text.
 */
public class AgendaOptHelper {

    /**
     * Repeat steps: none, daily, weekly, every two weeks, monthly, yearly.
     */
    public static String[] getRepeatText() {
        // Order matters because agendas store the index, and isFinish treats index 0 as no repeat.
        return new String[]{"不重复", "每天", "每周", "每两周", "每月", "每年"};
    }

    public static String[] getNotifyText() {
        // Both notify lists have eight entries, so one stored index is in range for either.
        return new String[]{"不提醒", "日程开始时", "5分钟前", "15分钟前", "30分钟前", "1小时前", "2小时前", "1天前"};
    }

    public static String[] getNotifyFullDayText() {
        return new String[]{"不提醒", "当天（9:00）", "1天前（9:00）", "2天前（9:00）", "3天前（9:00）",
                "4天前（9:00）", "5天前（9:00）", "1周前（9:00）"};
    }

    /**
     * A to-do is reminded never or at a time the user picks.
     */
    public static String[] getNotifyTodoText() {
        // Index 0 means no reminder and 1 means a time the user picks.
        return new String[]{"不提醒", "自定义"};
    }

    /**
     * The calendar types: the default ones, then the user's own.
     */
    public static String[] getTypeText(Context context) {
        // Each call returns a new array, in the order CalendarTypeManager lists the names.
        List<String> names = CalendarTypeManager.getInstance(context).getCustomNameList();
        return names.toArray(new String[names.size()]);
    }
}
