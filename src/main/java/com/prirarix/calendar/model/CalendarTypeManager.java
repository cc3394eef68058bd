/*
 * Holds calendar type colors and names in static lists and loads user-customized versions from
 * LocalDataStore under fixed keys. The four default types share one color and are named system,
 * personal, app and birthday calendars. allTypeColorList holds those four defaults followed by
 * eleven selectable colors. When nothing is stored, the custom getters return the default lists
 * themselves, so edits made through the update methods change the defaults in memory.
 */
package com.prirarix.calendar.model;

import android.annotation.SuppressLint;
import android.content.Context;

import com.prirarix.baselib.util.LocalDataStore;

import java.util.ArrayList;
import java.util.List;

public class CalendarTypeManager {

    public static List<String> allTypeColorList = new ArrayList<>();

    public static List<String> defaultColorList = new ArrayList<>();

    public static List<String> defaultNameList = new ArrayList<>();

    public static List<String> customColorList = new ArrayList<>();
    public static List<String> customNameList = new ArrayList<>();

    /**
     * Created on the first getInstance call, keeping that call's context for LocalDataStore reads
     * and writes.
     */
    @SuppressLint("StaticFieldLeak")
    private static CalendarTypeManager manager;
    private Context mContext;

    static {
        defaultColorList.add("#50c870");
        defaultColorList.add("#50c870");
        defaultColorList.add("#50c870");
        defaultColorList.add("#50c870");

        allTypeColorList.addAll(defaultColorList);
        allTypeColorList.add("#ff5896ff");
        allTypeColorList.add("#ff6363");
        allTypeColorList.add("#ffc458");
        allTypeColorList.add("#7874ff");
        allTypeColorList.add("#b49bff");
        allTypeColorList.add("#85dcff");
        allTypeColorList.add("#7788c7");
        allTypeColorList.add("#ff7e58");
        allTypeColorList.add("#65d4cf");
        allTypeColorList.add("#cd72e0");
        allTypeColorList.add("#ffadd4");

        defaultNameList.add("系统日历");
        defaultNameList.add("个人日历");
        defaultNameList.add("应用日程");
        defaultNameList.add("生日日程");
    }

    private CalendarTypeManager(Context context) {
        mContext = context;
    }

    public static CalendarTypeManager getInstance(Context context) {
        if (manager == null) {
            manager = new CalendarTypeManager(context);
        }
        return manager;
    }

    /**
     * Removing and then adding at the same index replaces one entry and keeps the list's size and
     * order; position must be a valid index.
     */
    public void updateNameItem(List<String> name, int position, String newName) {
        name.remove(position);
        name.add(position, newName);
    }

    public void updateColorItem(List<String> colors, int position, String newColor) {
        colors.remove(position);
        colors.add(position, newColor);
    }


    public void saveCustomColorList(List<String> list) {
        LocalDataStore.putList(mContext, "sp_key_custom_color_list", list);
    }

    public List<String> getCustomColorList() {
        // Each call reloads from storage and replaces the static field, so unsaved edits to an
        // earlier stored list are not kept.
        customColorList = LocalDataStore.getList(mContext, "sp_key_custom_color_list");
        if (customColorList == null) {
            customColorList = defaultColorList;
        }
        return customColorList;
    }

    public void saveCustomNameList(List<String> list) {
        LocalDataStore.putList(mContext, "sp_key_custom_name_list", list);
    }

    public List<String> getCustomNameList() {
        customNameList = LocalDataStore.getList(mContext, "sp_key_custom_name_list");
        if (customNameList == null) {
        customNameList = defaultNameList;
    }
        return customNameList;
    }

    public List<String> getDefaultNameList() {
        return defaultNameList;
    }

    public List<String> getAllTypeColorList() {
        return allTypeColorList;
    }


}
