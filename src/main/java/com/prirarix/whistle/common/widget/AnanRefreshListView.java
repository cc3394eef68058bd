/*
 * List view with a pull-to-refresh header that also relays scroll events and pauses image loading
 * during flings. The constructor inflates and measures the header, then hides it with a negative
 * top padding equal to its height. onTouchEvent tracks a downward drag from the first row and
 * moves headerState among 3 (hidden), 1 (pull to refresh), 0 (release to refresh) and 2
 * (refreshing). updateHeaderState redraws the header for each state. The list registers itself as
 * its own scroll listener and forwards each callback to the listener stored by
 * setOnScrollListener, while onSizeChanged and layoutChildren share ignoreLayout.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;

import java.lang.reflect.Method;

public class AnanRefreshListView extends ListView implements View.OnClickListener, AbsListView.OnScrollListener {
	private boolean ignoreLayout = false;
	/* 展示数据时日期的格式*/
	private String dateFormat = "MM-dd HH:mm";
	/**
	 * Updated on every onScroll; the counts there include the header row.
	 */
	private boolean allItemsVisible;
	private OnScrollListener userScrollListener = null;
	/* 当前显示的第一条item在整个listview中的索引位置*/
	private int lastFirstVisible = 0;
	/* 上次可视区域中可见item数目*/
	private int lastVisibleCount = 8;
	/**
	 * Stays -1 until the first onScroll call.
	 */
	private int totalItems = -1;
	private boolean flingEnabled = false;
	/* 刷新回调接口 */
	private RefreshCallback refreshCallback = null;
	/* 加载更多回调接口*/
	private LoadCallback loadCallback = null;
	private Context context;
	/* listview是否已具备加载更多的能力*/
	private boolean loadMoreEnabled;
	private LinearLayout headerView;
	private ImageView arrowImage;
	private ImageView progressImage;
	private AnimationDrawable progressAnim;
	private TextView tipsText;
	private TextView lastUpdatedText;
	/**
	 * Measured once in the constructor; all padding and threshold math in onTouchEvent uses this
	 * value.
	 */
	private int headerHeight;
	private int headerWidth;
	private RotateAnimation flipUpAnim;
	private RotateAnimation flipDownAnim;
	/* 头部切换状态：0箭头朝上松开刷新，1箭头朝下下拉刷新，2正在刷新，3隐藏状态*/
	private int headerState;
	/* 是否已处于下拉模式*/
	private boolean pullStarted;
	/* 是否可下拉刷新*/
	private boolean pullEnabled;
	/* 已处于可以刷新状态，需要翻转箭头时: true; 不需要翻转时: false*/
	private boolean needsFlipBack;
	/* 如果为true则不处理onTouchEvent下拉刷新*/
	public boolean bypassPull;
	/* 第一个显示的item的索引值，会在onScroll赋值*/
	private int firstVisibleItem;
	/* 记录刚开始拉时的y坐标*/
	private int pullStartY;
	/* 浮点密度*/
	private float density;

	/* 刷新回调接口*/
	public static interface RefreshCallback{
	}

	public static interface LoadCallback{
	}

	public AnanRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		AppLogger.debug("AnanRefreshListView", "initFlingListener  enter");
		// The super call is needed because this class overrides setOnScrollListener to only store
		// the listener, which keeps the list itself as the single registered listener.
		super.setOnScrollListener(this);
		flingEnabled = WhistleUtils.isSdkAtMost10();
		AppLogger.debug("AnanRefreshListView", "initFlingListener  leave");
		density = context.getResources().getDisplayMetrics().density;
		inflater = LayoutInflater.from(context);
		headerView = (LinearLayout) inflater.inflate(
				R.layout.talk_head_view, null);
		arrowImage = (ImageView) headerView
				.findViewById(R.id.talk_head_arrowImageView);
		arrowImage.setMinimumWidth(70);
		arrowImage.setMinimumHeight(50);
		progressImage = (ImageView) headerView
				.findViewById(R.id.talk_head_progressBar);
		progressAnim = (AnimationDrawable) progressImage.getDrawable();
		tipsText = (TextView) headerView
				.findViewById(R.id.talk_head_tipsTextView);
		lastUpdatedText = (TextView) headerView
				.findViewById(R.id.talk_head_lastUpdatedTextView);
		// The header has no parent yet, so its layout params may be null. It is measured with an
		// unspecified height, unless a fixed height is set, to learn its natural size before it is
		// added.
		ViewGroup.LayoutParams p = headerView.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		headerView.measure(childWidthSpec, childHeightSpec);
		headerHeight = headerView.getMeasuredHeight();
		headerWidth = headerView.getMeasuredWidth();
		// A negative top padding equal to the full height pushes the header out of view; state 3
		// restores this same padding.
		headerView.setPadding(0, headerHeight * -1, 0, 0);
		headerView.invalidate();
		// Added as a non-selectable header, so getAdapter later returns a HeaderViewListAdapter
		// wrapping the user's adapter, which onScrollStateChanged unwraps.
		addHeaderView(headerView, null, false);
		// flipUpAnim turns the arrow to -180 degrees for "release to refresh" and flipDownAnim
		// turns it back; fillAfter keeps the final angle after each animation ends.
		flipUpAnim = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnim.setInterpolator(new LinearInterpolator());
		flipUpAnim.setDuration(250);
		flipUpAnim.setFillAfter(true);
		flipDownAnim = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnim.setInterpolator(new LinearInterpolator());
		flipDownAnim.setDuration(200);
		flipDownAnim.setFillAfter(true);
		// Starts hidden, and onTouchEvent handles pulls only while pullEnabled is true.
		headerState = 3;
		pullEnabled = false;
		bypassPull = false;
		
		setItemsCanFocus(true);
		
		WhistleUtils.traceThread();
	}
	/*
	 * 控件高度减少量在40*density到50*density之间时，ignoreLayout置为true，不执行onSizeChanged
	 * */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		AppLogger.info("AnanRefreshListView","out if");
		// A shrink strictly between 40dp and 50dp sets ignoreLayout and skips super; at density 2
		// that is a shrink of 81 to 99 pixels. Any other size change clears the flag and is passed
		// on.
		if(!(oldh-h>40*density&&oldh-h<50*density)){
			ignoreLayout = false;
			super.onSizeChanged(w, h, oldw, oldh);
			AppLogger.info("AnanRefreshListView","onSizeChanged");
			return;
		}
		ignoreLayout = true;
	}

	/* 忽略尺寸变化时不重新布局子项，同 onSizeChanged*/
	@Override
	protected void layoutChildren() {
		// Child layout stays skipped until a later size change outside that band clears
		// ignoreLayout.
		if (!ignoreLayout) {
			super.layoutChildren();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// firstVisibleItem counts the header row, so 0 means the pull header is at the top;
		// onTouchEvent uses this to decide whether a pull may begin.
		this.firstVisibleItem = firstVisibleItem;
		allItemsVisible = (visibleItemCount == totalItemCount);
		totalItems = totalItemCount;
		if (userScrollListener != null) {
			userScrollListener.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}
		lastFirstVisible = firstVisibleItem;
		lastVisibleCount = visibleItemCount;
	}

	/**
	 * 滑动状态改变的监听，以及adapter的滑动状态的通知。<br>
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (userScrollListener != null)
		{
			userScrollListener.onScrollStateChanged(view, scrollState);
		}

		// A wrapped adapter is unwrapped: a MultiLayoutAdapter gets the busy and idle hooks, and a
		// plain BaseAdapter only gets a refresh when idle. An unsupported wrapped adapter is
		// reported and the method carries on with neither set. An unsupported unwrapped or null
		// adapter ends the method right after forwarding.
		MultiLayoutAdapter iRefreshAdapter = null;
		BaseAdapter baseAdapter = null;
		ListAdapter listAdapter = getAdapter();
		if (listAdapter instanceof HeaderViewListAdapter)
		{
			ListAdapter wrappedAdapter = ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
			if (wrappedAdapter instanceof MultiLayoutAdapter)
			{
				iRefreshAdapter = (MultiLayoutAdapter) wrappedAdapter;
			}
			else if (wrappedAdapter instanceof BaseAdapter)
			{
				baseAdapter = (BaseAdapter) wrappedAdapter;
			}
			else
			{
				WidgetErrorReporter.report("adapter type is wrong. listAdapter is " + listAdapter.getClass().getCanonicalName()
						+ ", and WrappedAdapter is " + wrappedAdapter.getClass().getCanonicalName());
			}
		}
		else if (listAdapter instanceof MultiLayoutAdapter)
		{
			iRefreshAdapter = (MultiLayoutAdapter) listAdapter;
		}
		else
		{
			AppLogger.error("AnanRefreshListView", "The type of this adapter is " + (listAdapter == null ? "null" : listAdapter.getClass().getCanonicalName()) + ", which is not supported in this class");
			return;
		}

		// 静止不动的时候，启用网络去加载图片
		if (iRefreshAdapter != null)
		{
			// Image loading is paused only during a fling and resumed for both idle and touch
			// scrolling.
			if (scrollState == OnScrollListener.SCROLL_STATE_FLING)
			{
				ImageLoaderUtils.pause();
			}
			else
			{
				ImageLoaderUtils.resume();
			}
		}

		// java reflection
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING && WhistleUtils.isSdkAtMost11())
		{
			// While flinging, and when WhistleUtils.isSdkAtMost11 returns true, AbsListView's
			// private reportScrollStateChange is invoked with IDLE by reflection; any failure is
			// only printed.
			try
			{
				Method method = AbsListView.class.getDeclaredMethod("reportScrollStateChange", int.class);
				method.setAccessible(true);
				method.invoke(this, OnScrollListener.SCROLL_STATE_IDLE);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
		{
			if (iRefreshAdapter != null)
			{
				iRefreshAdapter.onScrollIdle();
				if (!ignoreLayout) // onSizeChanged出现的时候，不去通知UI更新数据
				{
					iRefreshAdapter.notifyDataSetChanged();
				}
			}
			if (baseAdapter != null)
			{
				baseAdapter.notifyDataSetChanged();
			}
		}
		else if (scrollState == OnScrollListener.SCROLL_STATE_FLING || scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
		{
			if (iRefreshAdapter != null)
			{
				iRefreshAdapter.onScrollBusy();
			}
		}

		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
		{
			int lastVisibleItemPosition = view.getLastVisiblePosition();
			int lastBottomPosition = view.getCount();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// ACTION_DOWN only logs, then falls through; interception is left entirely to ListView.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			AppLogger.info("AnanRefreshListView","onInterceptTouchEvent ACTION_DOWN");
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// bypassPull is public; while it is set, every event goes straight to ListView.
		if(bypassPull){
			return super.onTouchEvent(event);
		}
		if (pullEnabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A pull can begin on DOWN or on a later MOVE, but only while the first row is
				// showing; pullStartY is the reference for all later distances.
				if (firstVisibleItem == 0 && !pullStarted) {
					pullStarted = true;
					pullStartY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				// On release, state 1 collapses to hidden and state 0 goes to refreshing; states 2
				// and 4 are left unchanged.
				if (headerState == 2 || headerState == 4) {
				}
				else if (headerState == 1) {
					headerState = 3;
					updateHeaderState();
				} else if (headerState == 0) {
					headerState = 2;
					updateHeaderState();
				}
				pullStarted = false;
				needsFlipBack = false;
				break;
			case MotionEvent.ACTION_MOVE:
				final int y = (int) event.getY();
				if (!pullStarted && firstVisibleItem == 0) {
					pullStarted = true;
					pullStartY = y;
				}
				// No drag tracking happens while refreshing (2), in state 4, or before a pull has
				// begun.
				if (headerState == 2 || !pullStarted
						|| headerState == 4) {
					break;
				}
				if (headerState == 0) {
					setSelection(0);
					// The header moves a third of the finger's travel. For example, with
					// headerHeight 60 the threshold is 75 after division, which is 225 pixels of
					// finger travel to reach state 0.
					if ((y - pullStartY) / 3 < (headerHeight + 15)
							&& (y - pullStartY) > 0) {
						headerState = 1;
						updateHeaderState();
					} else if (y - pullStartY <= 0) {
						headerState = 3;
						
						updateHeaderState();
					}
				}
				if (headerState == 1) {
					setSelection(0);
					if ((y - pullStartY) / 3 >= (headerHeight + 15)) {
						headerState = 0;
						// Marks that a later return to state 1 must rotate the arrow back down.
						needsFlipBack = true;
						
						updateHeaderState();
					} else if (y - pullStartY <= 0) {
						headerState = 3;
						updateHeaderState();
					}
				}
				// A hidden header switches to the pull state as soon as the finger is below the
				// start point.
				if (headerState == 3 && y - pullStartY > 0) {
					headerState = 1;
					updateHeaderState();
				}
				if (headerState == 1) {
					// The top padding follows the finger. For example, headerHeight 60 and 90
					// pixels of travel give -60 + 30 = -30, so half the header shows.
					headerView.setPadding(0,
							(int) (headerHeight * (-1) + (y - pullStartY) / 3),
							0, 0);

				}
				if (headerState == 0) {
					headerView.setPadding(0,
							(y - pullStartY) / 3 - headerHeight,
							0, 0);

				}
				break;
			}
		}
		// The event reaches ListView in every case, so the list still scrolls during a pull.
		return super.onTouchEvent(event);
	}
	
	private LayoutInflater inflater;
	/** 根据头部状态更新头部视图 */
	private void updateHeaderState() {
		switch (headerState) {
		case 0:
			arrowImage.setVisibility(View.VISIBLE);
			progressImage.setVisibility(View.GONE);
			tipsText.setVisibility(View.VISIBLE);
			lastUpdatedText.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.startAnimation(flipUpAnim);
			tipsText.setText(context.getString(R.string.release_to_refresh));
			break;
		case 1:
			progressImage.setVisibility(View.GONE);
			tipsText.setVisibility(View.VISIBLE);
			lastUpdatedText.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.VISIBLE);
			// 从松开刷新状态返回时，箭头翻转回来
			if (needsFlipBack) {
				needsFlipBack = false;
				arrowImage.clearAnimation();
				arrowImage.startAnimation(flipDownAnim);
				tipsText.setText(context.getString(R.string.drop_down_to_refresh));
			} else {
				tipsText.setText(context.getString(R.string.drop_down_to_refresh));
			}
			break;
		case 2:
			// State 2 shows the whole header with zero padding; the progress animation starts 100
			// ms later, posted to the main thread.
			headerView.setPadding(0, 0, 0, 0);
			progressImage.setVisibility(View.VISIBLE);
			arrowImage.clearAnimation();
			arrowImage.setVisibility(View.GONE);
			tipsText.setText(context.getString(R.string.refreshing));
			lastUpdatedText.setVisibility(View.VISIBLE);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					AppLogger.debug("mq","refreshing........");
					progressAnim.start();
				}
			}, 100);
			break;
		case 3:
			// State 3 hides the header again, stops the progress animation and resets the arrow
			// image.
			headerView.setPadding(0, headerHeight * (-1), 0, 0);
			progressAnim.stop();
			progressImage.setVisibility(View.GONE);
			arrowImage.clearAnimation();
			arrowImage.setImageResource(R.drawable.talk_refresh);
			tipsText.setText(context.getString(R.string.drop_down_to_refresh));
			lastUpdatedText.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		if (loadMoreEnabled) {
			System.out.println("loadmore");
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		// Only stores the listener; onScroll and onScrollStateChanged call it after the list
		// receives each event.
		this.userScrollListener = listener;
	}

}
