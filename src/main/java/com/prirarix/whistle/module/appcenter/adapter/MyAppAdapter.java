/*
 * Adapter for the editable app list that keeps its rows in step with the owning activity. Four
 * item delegates are registered in the constructor. refreshApps rebuilds the rows from the apps
 * now in the data, hands them to the activity and redraws.
 */
package com.prirarix.whistle.module.appcenter.adapter;

import android.content.Context;

import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.adapter.base.MultiItemTypeAdapter;
import com.prirarix.whistle.module.appcenter.view.MyAppManageActivity;
import com.prirarix.whistle.module.appcenter.view.delegate.AppItemDelegate;
import com.prirarix.whistle.module.appcenter.view.delegate.DividerItemDelegate;
import com.prirarix.whistle.module.appcenter.view.delegate.HeaderDelegate;
import com.prirarix.whistle.module.appcenter.view.delegate.ListDividerDelegate;

import java.util.List;

public final class MyAppAdapter extends MultiItemTypeAdapter<AppBean> {

	public MyAppAdapter(Context context, List<AppBean> data) {
		super(context, data);
		// The context must be a MyAppManageActivity, or this cast throws ClassCastException.
		// refreshApps calls back into the activity.
		activity = (MyAppManageActivity) context;
		addItemViewDelegate(new AppItemDelegate(1));	//APP
		addItemViewDelegate(new ListDividerDelegate()); //ListDivider
		addItemViewDelegate(new DividerItemDelegate());	//RecyclerViewDivider
		addItemViewDelegate(new HeaderDelegate());	//Header
	}

	private MyAppManageActivity activity;


	/**
	 * Only type-0 rows survive filtering, so titles and separators are regenerated from the
	 * current apps. With no apps left, buildMyAppList returns [type-4 header, separator "8"],
	 * which the check below cuts down to just the header.
	 */
	public final void refreshApps(){
		//获取最新的常用App列表项
		List<AppBean> tempList = AppListBuilder.buildMyAppList(AppListBuilder.filterNormalApps(getData()));

		//当数据列表没有常用应用时,数据列表会有两位,拿这两位的类型判断
		if(!ListUtils.isEmpty(tempList) && tempList.size() == 2
				&& tempList.get(tempList.size() - 1).getItemType() == 3
				&& "8".equals(tempList.get(tempList.size() - 1).getApp_name())){
			//only 2 items when no favorite app, then remove list divider
			tempList.remove(tempList.size() - 1);
		}

		setData(tempList);
		activity.updateListItems(tempList);
		notifyDataSetChanged();
	}

}
