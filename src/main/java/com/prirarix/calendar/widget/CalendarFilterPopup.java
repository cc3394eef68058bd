/*
 * Builds and shows a popup with one icon checkbox per custom calendar type plus a trailing
 * settings row, and turns check changes into filter events. The constructor shows the window first
 * and attaches listeners after, so the setChecked calls made while building the rows trigger no
 * listener and post nothing. checkedIndexes starts from the passed filter, each later toggle edits
 * it, and a fresh CalendarFilterBean built from it is posted through the event bus.
 */
package com.prirarix.calendar.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsCheckBox;
import com.prirarix.baselib.util.EventBusHelper;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.calendar.R;
import com.prirarix.calendar.model.CalendarFilterBean;
import com.prirarix.calendar.model.CalendarTypeManager;

import java.util.ArrayList;
import java.util.List;

public final class CalendarFilterPopup {
	/**
	 * Row checkboxes in the same order as typeNames, so a list index is also the type index
	 * carried in the filter.
	 */
	private List<IconicsCheckBox> checkBoxes;
	private Context context;
	private CalendarFilterBean filterBean;
	/**
	 * 选中的过滤类型索引集合
	 */
	List<Integer> checkedIndexes;
	/**
	 * popup window 上的类型名字集合
	 */
	List<String> typeNames;
	/**
	 * popup window
	 */
	PopupWindow popupWindow;

	public CalendarFilterPopup(Context context, View anchor,
			CalendarFilterBean filterBean) {
		checkBoxes = new ArrayList<>();
		this.context = context;
		this.filterBean = filterBean;
		// Must exist before showPopup runs, because building the rows fills it.
		checkedIndexes = new ArrayList<>();
		// 显示popup window
		showPopup(anchor);

		// 绑定监听
		bindListeners();
	}

	private void showPopup(View anchor) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.calendar_filter_popup_window_layout, null, false);
		popupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		LinearLayout layout = (LinearLayout) view
				.findViewById(R.id.filter_popup_view);
		// 设置复选框
		typeNames = CalendarTypeManager.getInstance(context)
				.getCustomNameList();
		// Rows are built by position, and the color list fetched on each pass is read at the same
		// index i, so it needs at least as many entries as the name list.
		for (int i = 0; i < typeNames.size(); i++) {
			String typeName = typeNames.get(i);
			List<String> colorList = CalendarTypeManager.getInstance(context)
					.getCustomColorList();
			IconicsCheckBox p = new IconicsCheckBox(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					UiUtils.dpToPx(context, 44));
			IconicsDrawable normalIcon = new IconicsDrawable(
					context);
			IconicsDrawable checkedIcon = new IconicsDrawable(
					context);
			// 未选中为灰色图标, 选中为类型对应颜色的图标
			normalIcon.icon(WhistleIconFont.Icon.ico_filter_box_normal)
				.color(Color.parseColor("#ffcccccc"))
				.sizeDp(Gravity.CENTER);
			checkedIcon.icon(WhistleIconFont.Icon.ico_filter_box_checked)
				.color(Color.parseColor(colorList.get(i))).sizeDp(Gravity.CENTER);
			p.setUncheckedIcon(normalIcon);
			p.setCheckedIcon(checkedIcon);
			p.setText(typeName);
			p.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			p.setTextColor(0xFF333333);
			p.setSingleLine();
			p.setPadding(UiUtils.dpToPx(context, 8), 0, 0, 0);
			params.setMargins(UiUtils.dpToPx(context, 20), 0,
					UiUtils.dpToPx(context, 20), 0);
			p.setLayoutParams(params);
			layout.addView(p);
			checkBoxes.add(p);
			// 根据过滤条件设置check状态和过滤类型索引集合
			if(filterBean == null || filterBean.isNoFilter() || filterBean.getFilterList().contains(i) ){
			    p.setChecked(true);
			    checkedIndexes.add(i);
			} else {
                p.setChecked(false);
            }
		}
		// 设置设置项
		CheckBox checkBox = new CheckBox(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(context, 44));
		checkBox.setButtonDrawable(R.drawable.calendar_filter_pop_ic_setting);
		checkBox.setText("日历设置");
		checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		checkBox.setTextColor(0xFF333333);
		checkBox.setSingleLine();
		checkBox.setPadding(UiUtils.dpToPx(context, 8), 0, 0, 0);
		params.setMargins(UiUtils.dpToPx(context, 20), 0,
				UiUtils.dpToPx(context, 20), 0);
		checkBox.setLayoutParams(params);
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // 点击设置按钮
				popupWindow.dismiss();
			}
		});
		layout.addView(checkBox);

		// Lets a touch outside the popup's bounds reach the window so tapping elsewhere closes it.
		popupWindow.setOutsideTouchable(true);
		// Android 7.0 及以上
		if (Build.VERSION.SDK_INT > 23) {
		    // 右上角开始定位
		    popupWindow.showAtLocation(anchor, Gravity.END | Gravity.TOP, 0,
                    UiUtils.getStatusBarHeight(context) + UiUtils.dpToPx(context, 54));
        } else {
            popupWindow.showAsDropDown(anchor, 0, 0);
        }
	}

	private void bindListeners() {
		for (int i = 0; i < checkBoxes.size(); i++) {
			// Copied into a final local so each anonymous listener keeps its own row index.
			final int index = i;
			checkBoxes.get(i).setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
						    // 更新过滤类型的索引集合
							if (isChecked) {
								if (!checkedIndexes.contains(index)) {
									checkedIndexes.add(index);
								}
							} else {
								if (checkedIndexes.contains(index)) {
									// The contains checks keep the list free of duplicates, and
									// indexOf turns the value into a position so remove(int) drops
									// that entry instead of treating index itself as a position.
									checkedIndexes.remove(checkedIndexes
											.indexOf(index));
								}
							}
							// 发送过滤条件
							CalendarFilterBean filterBean = new CalendarFilterBean(
									checkedIndexes);
							// noFilter is true only when the checked count equals the number of
							// types, e.g. 4 of 4 checked; 3 of 4 posts a bean with noFilter false.
							filterBean
									.setNoFilter(typeNames.size() == checkedIndexes
											.size());
							EventBusHelper.getInstance().post(filterBean);
						}
					});
		}
	}
}
