/*
 * Builds one row of the system-message list in SystemMessagesActivity, for notices whose msg_type
 * is 3. The list's delegate adapter picks it through isForItem. bindItem fills the time, title and
 * content views from the NoticeBean. It reads the hosting activity's messages list to decide
 * whether the time label shows. A long press on the row calls the activity's removeMessage, and a
 * tap opens AppDetailActivity for the notice's app.
 */
package com.prirarix.whistle.module.notice.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.prirarix.baselib.util.TimeUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.entity.NoticeContentBean;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.adapter.ItemViewDelegates;
import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;
import com.prirarix.whistle.module.appcenter.view.AppDetailActivity;

import java.text.SimpleDateFormat;

/**
 * 应用审核结果的系统消息条目
 *
 */
public final class AppReviewReplyItem implements ItemViewDelegates.ItemViewDelegate<NoticeBean> {

	SystemMessagesActivity activity;
	
	public AppReviewReplyItem(Context activity) {
		// The cast throws ClassCastException for any other Context, because bindItem needs the
		// activity's messages list and removeMessage.
		this.activity = (SystemMessagesActivity) activity;
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_system_message_app_review_reply;
	}

	@Override
	public boolean isForItem(NoticeBean data) {
		return data.getMsg_type() == 3;
	}

	@Override
	public void bindItem(ItemViewHolder holder, final NoticeBean notice, final int position) {
		long sendTime = notice.getSend_time();
		int days = TimeUtils.daysFromToday(sendTime);
		String pattern = TimeUtils.isSameYear(System.currentTimeMillis(), sendTime) ? "" : "yyyy-MM-dd HH:mm";
		// Sends from today, yesterday and the day before (days 0, -1 and -2) use the first format
		// string whatever the year. Other days use the pattern chosen above by whether the year is
		// the current one.
		String format = days == 0 || days == -1 || days == -2 ? "" : pattern;
		String timeText = new SimpleDateFormat(format).format(Long.valueOf(sendTime));
		if (days == -1) {
			timeText = "" + timeText;
		} else if (days == -2) {
			timeText = "" + timeText;
		}
		holder.setText(R.id.tv_message_time, timeText);
		// The first row always shows its time. A later row shows it only when the previous row's
		// send time is at least 180000 ms (3 minutes) greater than this one's. For example, a gap
		// of 2 minutes hides the label and a gap of 5 minutes shows it.
		holder.setVisible(R.id.tv_message_time, 
				position > 0
				? activity.messages.get(position-1).getSend_time()-notice.getSend_time() >= 3 * 60 * 1000 
				: position == 0);
		holder.setText(R.id.tv_message_title, notice.getTitle());
		// msg_content is JSON parsed into NoticeContentBean. Only the first entry of its message
		// list is shown, so that list must hold at least one entry.
		holder.setText(R.id.tv_message_content, (String) WhistleUtils.gson.fromJson(notice.getMsg_content(),NoticeContentBean.class).getMessage().get(0));
		
		holder.getView(R.id.content_view).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				DisplayUtils.showDeletePopup(activity, v, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// position is the index captured when this row was last bound, and
						// removeMessage removes that index from the list.
						activity.removeMessage(position,notice.getMsg_id());
					}
				});
				return true;
			}
		});
		holder.setOnClickListener(R.id.content_view,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//跳转到详情页
				Intent appIntent = new Intent(activity, AppDetailActivity.class);
				appIntent.putExtra("app_id", notice.getApp_id());//应用的id
				appIntent.putExtra("KEY_FROM_SYS_MSG", true);//是系统消息
				activity.startActivity(appIntent);
			}
		});
	}
}
