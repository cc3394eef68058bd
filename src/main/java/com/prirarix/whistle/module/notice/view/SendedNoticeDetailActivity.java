/*
 * Shows, for a notice the user sent, who has and has not read, marked or sent a receipt for it, as
 * two fragments in a non-swipeable pager switched by a tab row. onCreate parses the notice from
 * the intent and picks the fragment pair and the export button's visibility from the notice's mark
 * and receipt flags. When the notice's content is empty it first fetches the full notice from the
 * server. Each fragment reports through onLoadFinished, and the loading view closes once two
 * reports have arrived. The title bar's refresh button reloads both fragments, and the export
 * button sends the receipt list to an email address.
 */
package com.prirarix.whistle.module.notice.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.IphoneTitleBar;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.GetMessageInfoResult;
import com.prirarix.whistle.common.entity.MsgReadState;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.http.ExportReceiptTypeToken9;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.ScrollableViewPager;
import com.prirarix.whistle.common.widget.SingleSelectLayout;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 已发通知的阅读详情界面
 */
public class SendedNoticeDetailActivity extends SwipeBackActivity {

	private TextView titleView;	//标题
	private TextView timeView;	//时间
	private TextView lastUpdateView;	//距上次刷新
	private TextView readBtn, unreadBtn; //已读人数、未读人数
	private View summaryPanel;  //概述面板
	private View exportButton;  //导出
	private View refreshButton;//刷新
	ScrollableViewPager viewPager;
	private SingleSelectLayout tabLayout;
	private BaseReadFragment readFragment; //已读fragment
	private BaseReadFragment unreadFragment;  //未读fragment
	private ArrayList<Fragment> fragments;
	
	NoticeBean notice;  //当前通知
	/**
	 * Counts the fragment load reports since the refresh button last reset it. The loading view is
	 * dismissed once this reaches 2.
	 */
	private int refreshCount = 0;//刷新计数，刷新了两次才算完
	/**
	 * Epoch milliseconds of the last successful sync, seeded from the stored read state. A
	 * negative value means no sync time is known.
	 */
	private long lastRefreshTime;
	
	MsgReadState msgReadState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments are made again below, so restored ones are not kept.
		super.onCreate(null);

		setIphoneTitle(R.string.notice_read_detail);//设置title标题
		setContentView(R.layout.activity_sended_notice_detail);
		setLoadingViewState(1);
		
		notice = WhistleUtils.gson.fromJson(getIntent().getStringExtra("message"),NoticeBean.class);
		// The read state cached by the notice manager supplies the last update time before any
		// network load finishes.
		msgReadState = app.noticeManagerRef.getReadState(notice.getMsg_id());
		lastRefreshTime = msgReadState.getUpdate_time();
		
		// Mark and receipt notices both use ReceiptStatusFragment, but only receipt notices show
		// the export button. Plain notices use ReadPeopleListFragment.
		if(notice.isMark()){
			readFragment=new ReceiptStatusFragment(true);//true已阅
			unreadFragment=new ReceiptStatusFragment(false);//false未阅
			exportButton.setVisibility(View.GONE);
		}else if(notice.isReceipt()){
			readFragment=new ReceiptStatusFragment(true);
			unreadFragment=new ReceiptStatusFragment(false);
			exportButton.setVisibility(View.VISIBLE);
		}else{
			readFragment=new ReadPeopleListFragment(true);
			unreadFragment=new ReadPeopleListFragment(false);
			exportButton.setVisibility(View.GONE);
		}
		
		titleView = (TextView)findViewById(R.id.title);//标题
		timeView = (TextView)findViewById(R.id.time);//时间
		lastUpdateView = (TextView)findViewById(R.id.last_update);//上次更新
		readBtn = (TextView)findViewById(R.id.read_btn);//已阅人数
		unreadBtn = (TextView)findViewById(R.id.unread_btn);//未阅人数
		summaryPanel = findViewById(R.id.sumary_panel);//概要面板
		viewPager = (ScrollableViewPager)findViewById(R.id.vp);//视图滚动
		tabLayout = (SingleSelectLayout)findViewById(R.id.ssl_tab_container);
		
		bindNoticeInfo();
		// The server fetch happens only when the intent's copy has no content and the network is
		// available. Otherwise the intent's fields are shown as they are.
		if(TextUtils.isEmpty(notice.getMsg_content())&&WhistleUtils.isNetworkAvailable(this)){
			WhistleHttpApi.getInstance().getMsgInfo(app.getSessionId(), notice.getMsg_id(), new DefaultResponseListener() {
				@Override
				public void onSuccess(HttpResponse2 response) {
					GetMessageInfoResult getMessageInfoResult= ((DataObject<GetMessageInfoResult>)response.data).getData();
					List<NoticeBean> list= getMessageInfoResult.getMsg_info();
					if(null!=list&&list.size()>0){
						notice = list.get(0);
						// The server returns the title and content URL-encoded. Both are decoded
						// before display and before being written back to the notice manager.
						String content=URLDecoder.decode(notice.getMsg_content());
						notice.setMsg_content(content);
						String title=URLDecoder.decode(notice.getTitle());
						notice.setTitle(title);
						bindNoticeInfo();
						app.noticeManagerRef.updateNoticeContent(notice);
					}
				}
			});	
		}
		
		fragments = new ArrayList<Fragment>();
		fragments.add(readFragment);
		fragments.add(unreadFragment);
		// The adapter serves pages from the fragments list, so that list must be filled before
		// setAdapter is called.
		viewPager.setAdapter(new NoticePagerAdapter(getSupportFragmentManager()));//设置适配器，展示两个tab
		
		viewPager.scrollEnabled = false;//设置不可滑动
		viewPager.setCurrentItem(0);//设置当前为第一个Tab
		tabLayout.bindViewPager(viewPager);
		tabLayout.selectListener = new SingleSelectLayout.OnSelectChangeListener() {
			@Override
			public void onSelectChanged(int position, int oldPosition) {
				// Swiping is turned off, so tab selection is the only way to switch pages.
				viewPager.setCurrentItem(position);
			}
		};
		
		actLoadingView.listener = new WhistleLoadingView.ActionListener(){
			@Override
			public void onRetryClick() {
				// Retry reloads both fragments, and each reports back through onLoadFinished.
				readFragment.onRefresh();
				unreadFragment.onRefresh();
			}
			
			@Override
			public void onEmptyClick(View view) {
			}
		};
		
		// Unregistered in onDestroy.
		BroadcastUtils.registerReceiver(cancelReceiver,"com.prirarix.whistle.action_notice_is_canceled");
	}
	
	final class NoticePagerAdapter extends FragmentPagerAdapter{

		public NoticePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
		
		@Override
		public int getCount() {
			return fragments.size();
		}
	}
	
	private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.prirarix.whistle.action_notice_is_canceled".equals(intent.getAction())){
				String msgId = intent.getStringExtra("msg_id");
				// Only a cancel broadcast carrying this notice's msg_id closes the screen;
				// broadcasts for other notices are ignored.
				if(notice.getMsg_id().equals(msgId)){
					finish();
					ToastUtils.show(SendedNoticeDetailActivity.this, R.string.notice_is_canceled);
				}
			}
		}
	};
	
	/**
	 * Called once for each fragment load. A successful load stamps the current time, and a failed
	 * one shows the elapsed-time label. On the second call the loading view closes. With
	 * checkNetwork set, the toast depends only on that second call: no network gives
	 * network_Unavailable, and otherwise a false success gives refresh_failed. For example, if the
	 * read load succeeds and the unread load fails second, refresh_failed is shown.
	 */
	public void onLoadFinished(boolean success, boolean checkNetwork){
		updateRefreshTime(success);
		refreshCount ++;
		if(refreshCount >= 2){
			dismissLoadingView();
			if(checkNetwork){
				if(!WhistleUtils.isNetworkAvailable(this)){
					ToastUtils.makeText(this, R.string.network_Unavailable,Toast.LENGTH_SHORT).show();
				}else if(!success){
					ToastUtils.makeText(this, R.string.refresh_failed,Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/* 更新刷新时间，synced是否已更新的标志 */
	private void updateRefreshTime(boolean synced) {
		// The label is hidden after a successful sync and shows the age of the last sync
		// otherwise.
		lastUpdateView.setVisibility(synced ? View.INVISIBLE : View.VISIBLE);
		if (synced) {
			lastRefreshTime = System.currentTimeMillis();
		} else {
			long diff = System.currentTimeMillis() - lastRefreshTime;
			// The age picks a unit by range: under 60000 ms gives seconds, under 3600000 gives
			// minutes, under 86400000 gives hours, and under 432000000 (5 days) gives days. For
			// example, a diff of 150000 gives 150000 / 60000 = 2. A negative lastRefreshTime, a
			// negative diff and an age of 5 days or more each get a fixed text.
			lastUpdateView.setText(lastRefreshTime < 0L ? ""
					: diff < 0L
					? "\u5728\u672a\u6765\u5237\u65b0\uff0c\u60a8\u4e00\u5b9a\u5904\u4e8e\u5f02\u6b21\u5143\u7a7a\u95f4!"
					: diff < 60000L ? diff / 1000L + ""
					: diff < 3600000L ? diff / 60000L + ""
					: diff < 86400000L ? diff / 3600000L + ""
					: diff < 432000000L ? diff / 86400000L + ""
					: "\u5f88\u4e45\u5f88\u4e45\u4ee5\u524d\u66f4\u65b0");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BroadcastUtils.unregisterReceiver(cancelReceiver);
	}
	
	@Override
	protected View createRightView() {
		LinearLayout rightLayout = new LinearLayout(this);
		rightLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		exportButton = IphoneTitleBar.createIconButton(this,WhistleIconFont.Icon.ico_notice_receipt_export);
		final int padding=DisplayUtils.dpToPx(16, this);
		exportButton.setPadding(padding, padding,0, padding);
		exportButton.setOnClickListener(new ContinuousClickListener() {
			@Override
			public void onContinuousClick(View v) {
				final Dialog dialog = new Dialog(SendedNoticeDetailActivity.this, R.style.input_dialog);
				View view = LayoutInflater.from(SendedNoticeDetailActivity.this).
						inflate(R.layout.dialog_export_receipt_history, null, false);
				View cancel = view.findViewById(R.id.btn_cancel);
				View export = view.findViewById(R.id.btn_export);
				final EditText text = (EditText) view.findViewById(R.id.edit_text);
				
				// Prefills the current user's email and puts the cursor at its end.
				final String defaultEmail = app.getCurrentUser().getEmail();
				if (!TextUtils.isEmpty(defaultEmail)) {
					text.setText(defaultEmail);
					text.setSelection(defaultEmail.length());
				}
				cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				export.setOnClickListener(new ContinuousClickListener() {
					@Override
					public void onContinuousClick(View v) {
						final String str = text.getText().toString().trim();
						// The input must be non-empty after trimming and must pass
						// CommonUtils.isEmail. Otherwise the type_is_error toast shows and the
						// dialog stays open.
						if (!TextUtils.isEmpty(str) && CommonUtils.isEmail(str)) {
							//request
							DefaultResponseListener listener = new DefaultResponseListener() {
								@Override
								public void onSuccess(HttpResponse2 response) {
									ToastUtils.show("");
									// The dialog closes only when the request succeeds.
									dialog.dismiss();
								}
							};
							listener.errorMessage = "";
							WhistleHttpApi api = WhistleHttpApi.getInstance();
							String msgId = notice.getMsg_id();
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("msg_id", msgId);
							params.put("mail", str);
							Type type = new ExportReceiptTypeToken9().getType();
							// POSTs msg_id and mail as request 100029. The response is parsed with
							// the type given by ExportReceiptTypeToken9.
							HttpDispatcher.dispatch(new HttpResponse2(100029, "m=receipt&a=sendReceiptToUser", params, listener, type,
									HttpRequest.HttpMethod.POST));
						} else {
							ToastUtils.makeText(SendedNoticeDetailActivity.this, R.string.type_is_error, Toast.LENGTH_SHORT).show();
						}
					}
				});
				dialog.setCancelable(true);
				dialog.setContentView(view);
				dialog.show();
			}
		});
		rightLayout.addView(exportButton);
		
		refreshButton = IphoneTitleBar.createIconButton(this, WhistleIconFont.Icon.ico_sent_notice_refresh);
		refreshButton.setPadding(padding, padding,padding, padding);
		refreshButton.setOnClickListener(new ContinuousClickListener(1000) {
			@Override
			public void onContinuousClick(View v) {
				// Resetting the count here means the loading view closes only after both fragments
				// report on this refresh. With no network, neither fragment is reloaded.
				refreshCount = 0;
				if(WhistleUtils.checkNetworkWithToast(SendedNoticeDetailActivity.this)){
					setLoadingViewState(1);//设置加载view的状态，没有加载内容或加载中
					readFragment.onRefresh();
					unreadFragment.onRefresh();
				}
			}
		});
		rightLayout.addView(refreshButton);
		return rightLayout;
	}
	
	@Override
	protected View createLeftView() {
		return generateDefaultLeftView();//返回键
	}

	/**
	 * 绑定通知信息
	 */
	void bindNoticeInfo(){
		// Runs in onCreate and again after the server fetch, reading the notice field each time.
		// The summary click serialises the notice when tapped, so it always passes the latest
		// copy.
		titleView.setText(notice.getTitle());//设置标题
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		timeView.setText(format.format(new Date(notice.getSend_time())));//设置时间
		updateRefreshTime(false);//更新刷新时间
		summaryPanel.setOnClickListener(new ContinuousClickListener(1000) {
			@Override
			public void onContinuousClick(View v) {
				Intent intent = new Intent(SendedNoticeDetailActivity.this,NoticeDetailActivity.class);
				intent.putExtra("message",WhistleUtils.gson.toJson(notice));
				intent.putExtra("isMine", true);//我发的通知
				startActivity(intent);
			}
		});
		// The labels follow the same mark, receipt, plain order as the fragment choice in
		// onCreate. The title set here replaces the one set at the start of onCreate.
		if(notice.isMark()){//已阅人数和未阅人数
			readBtn.setText(R.string.marked);//已阅(阅读)人数
			unreadBtn.setText(R.string.unmark);//未阅(阅读)人数
			setIphoneTitle(R.string.notice_mark_detail);
		}else if(notice.isReceipt()){
			readBtn.setText(R.string.receipted);//已阅(阅读)人数
			unreadBtn.setText(R.string.unreceipt);//未阅(阅读)人数
			setIphoneTitle(R.string.notice_receipt_detail);
		}else{
			readBtn.setText(R.string.readed);//已阅(阅读)人数
			unreadBtn.setText(R.string.unread);//未阅(阅读)人数
			setIphoneTitle(R.string.notice_read_detail);
		}
	}
}
