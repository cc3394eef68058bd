/*
 * Lists the custom calendar types as SettingItemView rows, built from parallel name and color
 * lists kept by CalendarTypeManager. A placeholder row with an empty color follows them and is
 * used to add a new type. Tapping a row opens the type edit screen with request code 1988.
 * onActivityResult then either updates that row or turns the placeholder's slot into a new type,
 * and saves both lists. Rows with non-default names can be deleted after confirmation, which also
 * deletes that type's agendas in the background and posts "refresh". The placeholder appears only
 * while fewer than six types exist.
 */
package com.prirarix.calendar.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.prirarix.baselib.util.EventBusHelper;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.baselib.view.TitleBarActivity;
import com.prirarix.calendar.R;
import com.prirarix.calendar.model.CalendarDataManager;
import com.prirarix.calendar.model.CalendarTypeManager;
import com.prirarix.calendar.widget.SettingItemView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 类型设置（自定义）
 */
@Route(path = "/app/calendar/calendarTypeSetting")
public class CalendarTypeSettingActivity extends TitleBarActivity {

    private LinearLayout container;
    /**
     * names and colors are parallel lists. itemViews and the container's children hold the same
     * types at the same positions, plus the placeholder as an extra last row when it is present.
     */
    private List<String> names;
    private List<String> colors;
    private CalendarTypeManager typeManager;
    List<SettingItemView> itemViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIphoneTitle("日程类型设置");
        setContentView(R.layout.calendar_activity_calendar_type_setting);
        container = findViewById(R.id.container_panel);
        typeManager = CalendarTypeManager.getInstance(this);
        // Working copies of the stored lists; changes reach CalendarTypeManager only through the
        // save calls.
        names = new ArrayList<>();
        names.addAll(typeManager.getCustomNameList());
        colors = new ArrayList<>();
        colors.addAll(typeManager.getCustomColorList());
        loadItems();
    }

    private void loadItems() {
        for (int i = 0; i < names.size(); i++) {
            SettingItemView itemView = createItemView(names.get(i), colors.get(i), i);
            container.addView(itemView);
            itemViews.add(itemView);
        }
        addCustomItem();
    }

    /**
     * Appends the placeholder only while fewer than six types exist and the last row's color is
     * not empty, which would mark it as a placeholder already. Calling this again after a delete
     * therefore cannot add a second placeholder.
     */
    private void addCustomItem() {
        // 大于最大长度时不显示
        if (names.size() < 6 && !"".equals(itemViews.get(itemViews.size() - 1).contentBean.color)) {
            // Its index is one past the last real type, which the edit screen treats as a new type
            // with no original color to fall back on.
            SettingItemView itemView = createItemView("自定义日历", "", itemViews.size());
            itemView.showDelete(false);
            container.addView(itemView);
            itemViews.add(itemView);
            ((LinearLayout.LayoutParams) itemView.getLayoutParams()).topMargin = UiUtils.dpToPx(16.0F, CalendarTypeSettingActivity.this);
        }
    }

    private SettingItemView createItemView(final String name, final String color, final int index) {
        final SettingItemView.ContentBean contentBean = new SettingItemView.ContentBean(name
                , color, index);
        final SettingItemView itemView = new SettingItemView(CalendarTypeSettingActivity.this).setContent(contentBean);
        itemView.findViewById(R.id.item_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions shift after deletions, so the index is reset to the row's current
                // position at click time rather than kept from creation.
                contentBean.index = itemViews.indexOf(itemView);
                ARouter.getInstance().build("/app/calendar/calendarSetting/typeEdit")
                        .withSerializable("key_item_content_data", contentBean)
                        .navigation(CalendarTypeSettingActivity.this, 1988);
            }
        });
        // 非默认日历，允许删除
        if (!typeManager.getDefaultNameList().contains(name)) {
            // Only rows with non-default names get a delete action.
            itemView.showDelete(true);
            View.OnClickListener deleteListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("是否删除此日历及其所属日程？");
                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    builder.setNegativeButton("我在想想", cancelListener);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The type's agendas go with it; the list refreshes once they are gone.
                            final int type = itemViews.indexOf(itemView);
                            // type was read before the removals below, so the background deletion
                            // gets the deleted row's position even though the lists shrink first.
                            Observable.create(new ObservableOnSubscribe<Object>() {
                                @Override
                                public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                                    emitter.onNext(CalendarDataManager.getInstance(context).delAgendaByType(type));
                                }
                            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                                @Override
                                public void accept(Object o) throws Exception {
                                    EventBusHelper.getInstance().post("refresh");
                                }
                            });
                            dialog.dismiss();

                            // 删除自定义项
                            int position = itemViews.indexOf(itemView);
                            // Removing at one position from names, colors, itemViews and the
                            // container keeps them aligned. Saving both lists stores the deletion,
                            // and addCustomItem brings the placeholder back if the count drops
                            // below six.
                            names.remove(position);
                            colors.remove(position);
                            itemViews.remove(position);
                            container.removeViewAt(position);
                            typeManager.saveCustomNameList(names);
                            typeManager.saveCustomColorList(colors);

                            addCustomItem();
                        }
                    };
                    builder.setPositiveButton("删除", listener);
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            };
            itemView.deleteView.setOnClickListener(deleteListener);
        }
        return itemView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the edit screen (request 1988) that come back with RESULT_OK are
        // applied; an unchanged edit returns RESULT_CANCELED and is ignored.
        if (requestCode == 1988 && resultCode == RESULT_OK) {
            SettingItemView.ContentBean returnBean = (SettingItemView.ContentBean) data
                    .getSerializableExtra("key_item_content_data");
            int index = returnBean.index;
            String name = returnBean.itemNameText;
            String color = returnBean.color;
            // An index inside names is an edited type. The placeholder's index equals
            // names.size(), so its result appends a new name and color.
            if (index < names.size()) {
                typeManager.updateNameItem(names, index, name);
                typeManager.updateColorItem(colors, index, color);
            } else {
                colors.add(color);
                names.add(name);
            }
            typeManager.saveCustomColorList(colors);
            typeManager.saveCustomNameList(names);

            // 若更新，重新设置数据
            if (index < itemViews.size() - 1) {
                // The index lies before the last row, so the existing row only needs its new
                // content.
                itemViews.get(index).setContent(returnBean);
            } else {
                // Otherwise a new row goes in before the last child and the last entry of
                // itemViews, i.e. ahead of the placeholder. Example: with three types plus the
                // placeholder, the placeholder returns index 3, the new row lands at position 3
                // and the placeholder moves to 4.
                SettingItemView itemView = createItemView(name, color, index);
                container.addView(itemView, container.getChildCount() - 1);
                itemViews.add(itemViews.size() - 1, itemView);
            }

            // 去除多的自定义item
            if (itemViews.size() > 6) {
                // A sixth type brings the count to seven rows, so the trailing placeholder is
                // dropped; addCustomItem restores it after a delete.
                itemViews.remove(itemViews.size() - 1);
                container.removeViewAt(container.getChildCount() - 1);
            }
        }
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }
}
