/*
 * Lists system messages from the local notice store, loading them page by page as the footer comes
 * into view. The messages list is shared with row delegates such as AppReviewReplyItem, which read
 * neighbouring rows from it and call removeMessage. A broadcast inserts newly received messages at
 * the top. Pull-to-refresh asks the server to resend messages and stops the spinner after a fixed
 * delay.
 */
package com.prirarix.whistle.module.notice.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.AnanProgressBar;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.manager.NoticeDbManager;
import com.prirarix.whistle.common.manager.NoticeListLoader;
import com.prirarix.whistle.common.manager.sync.OnCloudConfigLoadedListener;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.adapter.wrapper.LoadMoreAdapter;
import com.prirarix.whistle.common.widget.NoticeListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息列表
 */
public class SystemMessagesActivity extends IphoneTitleBarActivity {

	SwipeRefreshLayout refreshLayout;	//刷新布局
	private final int pageSize = 20;
	private RecyclerView messageList = null;	//通知列表
	private NoticeListAdapter messageAdapter = null;	//通知列表适配器
	List<NoticeBean> messages = new ArrayList<NoticeBean>();	//包含所有通知
	LinearLayoutManager layoutManager;
	AnanProgressBar loadMoreBar;
	/**
	 * True while fewer messages are loaded than the store's total count, and gates the footer's
	 * load requests.
	 */
	boolean hasMore;
	LoadMoreAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setIphoneTitle("");
		setContentView(R.layout.activity_system_messages_layout);
		
		messageList = (RecyclerView) findViewById(R.id.rv_message_list);
		layoutManager = new LinearLayoutManager(this) {
			@Override
			public void onLayoutCompleted(RecyclerView.State state) {
				super.onLayoutCompleted(state);
				// The footer bar is hidden only when messages exist and every item from the first
				// to the adapter's last fits completely on screen. For example, with an item count
				// of 4, a last completely visible position of 3 hides it.
				loadMoreBar.setVisibility((!ListUtils.isEmpty(messages) 
						&& layoutManager.findFirstCompletelyVisibleItemPosition() == 0 
						&& layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount()-1) ? View.GONE : View.VISIBLE);
			}
		};
		messageList.setLayoutManager(layoutManager);
		
		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh_layout);
		refreshLayout.setColorSchemeResources(R.color.pull_refresh_color_1);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				WhistleUtils.resendMsgInfo(WhistleApplication.getInstance2().getDeviceToken(),(OnCloudConfigLoadedListener) null);
				// The spinner stops after 666 ms whether or not the resend has finished.
				application.getMainHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshLayout.setRefreshing(false);
					}
				}, 666);
			}
		});
		
		messageAdapter = new NoticeListAdapter(this, messages);
		adapter = new LoadMoreAdapter<>(messageAdapter);
		loadMoreBar = DisplayUtils.createLoadingBar(this);
		adapter.footer = loadMoreBar;
		adapter.loader = new LoadMoreAdapter.Loader() {
			@Override
			public void load(int position) {
				// Loads only while hasMore is true. hasMore stays false until the first load
				// callback has run.
				if (hasMore) {
					loadMessages();
				}
			}
		};
		//noinspection unchecked
		messageList.setAdapter(adapter);
		BroadcastUtils.registerReceiver(newMessageReceiver, "com.prirarix.whistle.action_system_message_receive_new");
		// Loads the first page at offset 0, then calls clearSystemMessages on the notice manager.
		loadMessages();
		application.noticeManagerRef.clearSystemMessages();
	}
	
	@Override
	protected View createLeftView() {
		View leftView = generateDefaultLeftView();
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return leftView;
	}

	void loadMessages() {
		NoticeDbManager noticeManager = application.noticeManagerRef;
		// The current list size is passed as the offset, so each load appends the rows after those
		// already shown. For example, with 20 shown the loader starts at 20.
		int size = messages.size();
		NoticeDbManager.NoticeListCallback callback = new NoticeDbManager.NoticeListCallback() {
			@Override
			public void onListLoaded(int totalCount, List<NoticeBean> result) {
				messages.addAll(result);
				// Compares the loaded count with the store's total. For example, 40 of 45 loaded
				// gives true.
				hasMore = messages.size() < totalCount;
				adapter.notifyDataSetChanged();
			}
		};
		noticeManager.runOnMainThread(new NoticeListLoader(noticeManager, size, callback));
	}
	
	public void removeMessage(int position,final String msg_id){
		// The row leaves the list at once and is deleted from the store on the work handler. If
		// the list becomes empty, the empty state shows and a reload is tried in case the store
		// still holds rows.
		messages.remove(position);
		adapter.notifyDataSetChanged();
		if(messages.isEmpty()){
			setLoadingViewState(0);
			actLoadingView.setEmptyTitle(R.string.system_message_list_is_null);
		}
		application.getWorkHandler().post(new Runnable() {
			@Override
			public void run() {
				application.noticeManagerRef.deleteSystemMessage(msg_id);
				if(messages.isEmpty()){
					loadMessages();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(messages.isEmpty())
							setLoadingViewState(0);
						}
					});
				}
			}
		});
	}
	
	/**
	 * 新的系统消息广播接收者
	 */
	private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.prirarix.whistle.action_system_message_receive_new")){
				NoticeBean msg = (NoticeBean) intent.getSerializableExtra("data");
				// New messages go in at index 0, which shifts every row's position. They also
				// count in the size used as the next load's offset.
				messages.add(0, msg);
				adapter.notifyDataSetChanged();
				dismissLoadingView();
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BroadcastUtils.unregisterReceiver(newMessageReceiver);
	}
}
