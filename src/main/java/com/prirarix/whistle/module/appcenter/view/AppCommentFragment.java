/*
 * Shows an app's user comments as a paged list, with a header of rating statistics and a button
 * that opens the comment editor. createContentView builds the list with its header and footer and
 * then calls loadComments, which fetches the first 20 comments, fills commentItems through
 * addCommentItems and installs a new adapter. Scrolling to the footer while idle appends pages of
 * 10, starting at loadedCount. Returning from the editor with result 100 reloads the first page
 * through CommentRefreshCallback. All three paths share loadedCount, totalCount, hasMore and
 * commentItems, and each refreshes the star bars through updateStatistics when statistics are
 * present.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.prirarix.baselib.view.TitleBarActivity;
import com.prirarix.baselib.widget.AnanProgressBar;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.entity.AppCommentBean;
import com.prirarix.whistle.common.entity.GetAppCommentListResultBean;
import com.prirarix.whistle.common.entity.StatisticsInfo;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppCommentFragment extends BaseFragment
  implements AbsListView.OnScrollListener
{
  MultiLayoutAdapter adapter;
  /**
   * The single list-item layout; it is the key under which the key and view-id arrays are
   * registered for the adapter.
   */
  private int[] layoutIds = { R.layout.app_user_comment_lv_item };
  /**
   * Parallel to itemViewIds: the value stored under itemKeys[i] is bound to the view
   * itemViewIds[i]. Other code reads these by index, so reordering either array changes what
   * appears in each view.
   */
  private String[] itemKeys = { "appRating", "commentTime", "comment", "user_name", "comment_replay" };
  private int[] itemViewIds = { R.id.app_rating, R.id.app_comment_time, R.id.app_comment_content, R.id.tv_app_comment_name, R.id.app_comment_reply };
  private Map<Integer, String[]> keyNamesByLayout;
  private Map<Integer, int[]> viewIdsByLayout;
  RatingBar ratingBar;
  AppDetailActivity activity;
  private ListView commentListView;
  private LinearLayout headerView;
  AnanProgressBar footerProgressBar;
  RatingBar averageRatingBar;
  TextView ratingCountText;
  /**
   * Index i holds the bar for (i + 1) stars, matching the score keys "1" to "5" read in
   * updateStatistics.
   */
  View[] starProgressViews = new View[5];
  /**
   * Natural width of the average rating bar, subtracted from the screen width so the star bars
   * fill only the remaining space.
   */
  int averageWidth = 0;
  TextView commentButton;
  private Resources resources;
  ColorStateList commentedColor;
  /**
   * Number of comments received so far; it is the offset sent when the next page is requested.
   */
  int loadedCount;
  List<Map<String, Object>> commentItems = new ArrayList();
  int totalCount;
  String appId;
  boolean isPosted;
  /**
   * Also blocks overlapping page loads: it is cleared while a request is in flight and set again
   * when the response arrives.
   */
  boolean hasMore = true;

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // The cast requires the host to be an AppDetailActivity; the reference is needed for its
    // loading view and its rating bar.
    this.activity = ((AppDetailActivity)activity);
    this.resources = getActivity().getBaseContext().getResources();
    this.commentedColor = this.resources.getColorStateList(R.color.app_has_commended);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public final View createContentView(LayoutInflater inflater, ViewGroup container)
  {
    // The app id comes from the host's launch intent and is sent with every comment request and
    // passed on to the editor.
    this.appId = this.hostActivity.getIntent().getStringExtra("app_id");
    View layout = inflater.inflate(R.layout.app_user_comment_layout, null, false);
    this.commentListView = ((ListView)layout.findViewById(R.id.app_comment_list));
    this.headerView = ((LinearLayout)inflater.inflate(R.layout.app_user_comment_lv_header, null));
    // Header and footer are added here, before any adapter is set, because loadComments installs
    // the adapter later.
    this.commentListView.addHeaderView(this.headerView, null, true);
    View footerView = inflater.inflate(R.layout.app_user_comment_lv_footer, null);
    this.footerProgressBar = ((AnanProgressBar)footerView.findViewById(R.id.app_comment_lv_footer));
    this.commentListView.addFooterView(footerView, null, true);
    this.commentListView.setFooterDividersEnabled(false);
    this.commentListView.setHeaderDividersEnabled(false);
    this.commentListView.setOnScrollListener(this);
    // This rating bar belongs to the activity's own layout, not the list header; only
    // CommentRefreshCallback updates it.
    this.ratingBar = ((RatingBar)this.activity.findViewById(R.id.app_rating));
    this.averageRatingBar = ((RatingBar)this.headerView.findViewById(R.id.app_average));
    this.ratingCountText = ((TextView)this.headerView.findViewById(R.id.app_rating_times));
    this.starProgressViews[4] = this.headerView.findViewById(R.id.app_score_5star_progress);
    this.starProgressViews[3] = this.headerView.findViewById(R.id.app_score_4star_progress);
    this.starProgressViews[2] = this.headerView.findViewById(R.id.app_score_3star_progress);
    this.starProgressViews[1] = this.headerView.findViewById(R.id.app_score_2star_progress);
    this.starProgressViews[0] = this.headerView.findViewById(R.id.app_score_1star_progress);
    this.commentButton = ((TextView)this.headerView.findViewById(R.id.app_user_comment));
    this.commentButton.setOnClickListener(new CommentButtonClickListener(this));
    // Mode 0 is UNSPECIFIED, so measure() returns the bar's natural width before any layout has
    // happened.
    int w = View.MeasureSpec.makeMeasureSpec(0, 0);
    int h = View.MeasureSpec.makeMeasureSpec(0, 0);
    this.averageRatingBar.measure(w, h);
    this.averageWidth = this.averageRatingBar.getMeasuredWidth();
    loadComments(false);
    return layout;
  }

  public final void loadComments(boolean showLoadView)
  {
    this.activity.setLoadingViewState(1);
    // The first page always starts at offset 0 and holds 20 items; later pages use offset
    // loadedCount and size 10.
    WhistleHttpApi.getInstance().getAppCommentList(this.appId, 0, 20, new DefaultResponseListener(this.activity.getAnanLoadingView(), showLoadView)
    {
      @Override
      public final void onSuccess(HttpResponse2 response)
      {
        GetAppCommentListResultBean resultBean = (GetAppCommentListResultBean)((DataObject)response.data).getData();
        AppCommentFragment.this.showContent();
        int respTotalCount = resultBean.getTotal();
        List<AppCommentBean> appCommentBeanList = resultBean.getList_data();
        StatisticsInfo statistics = resultBean.getStatistics();
        AppCommentFragment.this.totalCount = respTotalCount;
        AppCommentFragment.this.isPosted = AppCommentFragment.this.isPosted;
        // Up to 20 comments fit on the first page, so for example a total of 15 turns paging off
        // and shows the "no more" hint in the footer.
        if ((respTotalCount == 0) || (respTotalCount <= 20))
        {
          AppCommentFragment.this.footerProgressBar.setProgressVisibility(8);
          AppCommentFragment.this.footerProgressBar.setHintText(R.string.no_more);
          AppCommentFragment.this.hasMore = false;
        }
        // A value of 1 disables the button and shows it in the commented colour.
        if (resultBean.getIscomment() == 1)
        {
          AppCommentFragment.this.commentButton.setText(R.string.is_commented);
          AppCommentFragment.this.commentButton.setTextColor(AppCommentFragment.this.commentedColor);
          AppCommentFragment.this.commentButton.setEnabled(false);
        }
        AppCommentFragment.this.loadedCount = appCommentBeanList.size();
        if (statistics != null)
        {
          AppCommentFragment.this.updateStatistics(statistics);
        }
        // The items are cleared before the new page is added, so a repeated call replaces the list
        // instead of duplicating it.
        AppCommentFragment.this.commentItems.clear();
        addCommentItems(appCommentBeanList);
        AppCommentFragment.this.keyNamesByLayout = new HashMap();
        AppCommentFragment.this.keyNamesByLayout.put(Integer.valueOf(AppCommentFragment.this.layoutIds[0]), AppCommentFragment.this.itemKeys);
        AppCommentFragment.this.viewIdsByLayout = new HashMap();
        AppCommentFragment.this.viewIdsByLayout.put(Integer.valueOf(AppCommentFragment.this.layoutIds[0]), AppCommentFragment.this.itemViewIds);
        // The last two arguments are 52 and 26 dp converted to pixels with the screen density.
        AppCommentFragment.this.adapter = new MultiLayoutAdapter(AppCommentFragment.this.hostActivity, AppCommentFragment.this.commentItems, AppCommentFragment.this.layoutIds, AppCommentFragment.this.keyNamesByLayout, AppCommentFragment.this.viewIdsByLayout, (int)(52.0F * WhistleUtils.getDensity(AppCommentFragment.this.hostActivity)), (int)(26.0F * WhistleUtils.getDensity(AppCommentFragment.this.hostActivity)));
        AppCommentFragment.this.adapter.viewBinder = new CommentViewBinder(AppCommentFragment.this);
        AppCommentFragment.this.commentListView.setAdapter(AppCommentFragment.this.adapter);
        // After each layout, the footer is hidden when the first and last adapter positions
        // (header and footer included) are both visible, meaning every row fits on screen, and
        // shown again otherwise.
        AppCommentFragment.this.commentListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
          @Override
          public final void onGlobalLayout()
          {
            if ((AppCommentFragment.this.commentListView.getFirstVisiblePosition() == 0) && (AppCommentFragment.this.commentListView.getLastVisiblePosition() == AppCommentFragment.this.commentListView.getAdapter().getCount() - 1))
            {
              AppCommentFragment.this.footerProgressBar.setVisibility(8);
            }
            else
            {
              AppCommentFragment.this.footerProgressBar.setVisibility(0);
            }
          }
        });
        AppCommentFragment.this.adapter.notifyDataSetChanged();
        super.onSuccess(response);
      }

      @Override
      public final void onFailure(HttpResponse2 response)
      {
        DataObject dataObj = (DataObject)response.data;
        // Statuses 408 and 404 are left to DefaultResponseListener; any other failure sets loading
        // state 2 and toasts the server message.
        if ((dataObj.getStatus() == 408) || (dataObj.getStatus() == 404))
        {
          super.onFailure(response);
        }
        else
        {
          AppCommentFragment.this.activity.setLoadingViewState(2);
          ToastUtils.makeText(dataObj.getMsg(), 0).show();
        }
      }
    });
  }

  @Override
  public final String getTitle(Context context)
  {
    return context.getString(R.string.app_user_comment);
  }

  // Sizes each star bar by its share of all ratings and shows the average rating
  private void updateStatistics(StatisticsInfo statistics)
  {
    // Each bar's width is its rating count divided by totalCount, times the space left after the
    // average bar and 40 dp. For example, with a screen 1080 px wide, averageWidth 300 and density
    // 3 the space is 660 px, so 30 five-star ratings out of 60 give 330 px.
    int screenWidth = this.hostActivity.getWindowManager().getDefaultDisplay().getWidth();
    this.ratingCountText.setText("总评分人数" + this.totalCount + "人");
    // Expects keys "1" up to the map's size with no gaps, and at most 5 entries to match
    // starProgressViews; a missing key fails when its Integer is unboxed.
    for (int i = 0; i < statistics.getScore().size(); i++)
    {
      int width = 0;
      // With no ratings every bar keeps width 0, which avoids a division by zero.
      if (this.totalCount != 0) {
        width = (int)((float)((Integer)statistics.getScore().get("" + (i + 1))).intValue() / this.totalCount * (screenWidth - this.averageWidth - 40.0F * WhistleUtils.getDensity(this.hostActivity)));
      }
      // A height of -1 is MATCH_PARENT, so only the width varies.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, -1);
      this.starProgressViews[i].setLayoutParams(lp);
    }
    // Rounds up to the nearest half star: an average of 3.2 gives ceil(6.4) = 7, and 7 / 2 = 3.5.
    this.averageRatingBar.setRating((float)(Math.ceil(2.0F * statistics.getAverage()) / 2.0D));
  }

  /**
   * Converts each bean into a map keyed by itemKeys and appends it to commentItems without
   * clearing; callers clear the list first when they replace it.
   */
  private void addCommentItems(List<AppCommentBean> list)
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    for (int i = 0; i < list.size(); i++)
    {
      AppCommentBean bean = list.get(i);
      Map<String, Object> item = new HashMap<>();
      item.put("jid", bean.getJid());
      item.put("identity", WhistleUtils.Identity.MALESTUDENT);
      bean.getJid();
      if (!item.containsKey(this.itemKeys[3])) {
        item.put(this.itemKeys[3], "");
      }
      item.put(this.itemKeys[0], bean.getScore());
      // add_time is taken as seconds and multiplied by 1000 to get the milliseconds that
      // SimpleDateFormat expects.
      String time = format.format(Long.valueOf(Long.valueOf(bean.getAdd_time()).longValue() * 1000L));
      String timeKey = this.itemKeys[1];
      // Drop the century digits of the year
      if ((time != null) && (time.length() > 2)) {
        // The text becomes "yy-MM-dd HH:mm".
        time = time.substring(2);
      }
      item.put(timeKey, time);
      // URLDecoder.decode(String) decodes with the platform default charset; comment and reply
      // text arrive URL-encoded.
      item.put(this.itemKeys[2], URLDecoder.decode(bean.getComment()));
      item.put(this.itemKeys[3], bean.getUser_info().getName());
      item.put(this.itemKeys[4], URLDecoder.decode(bean.getReply_info()));
      this.commentItems.add(item);
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState)
  {
    // State 0 is SCROLL_STATE_IDLE, and the last position equal to getCount() - 1 means the footer
    // is visible, so a load starts only once scrolling stops at the very bottom.
    if ((scrollState == 0) && (view.getLastVisiblePosition() == view.getCount() - 1) && this.hasMore)
    {
      // With no network, hasMore stays true, so the next idle scroll to the bottom retries.
      if (!WhistleUtils.isNetworkAvailable((Context)this.hostActivity))
      {
        this.footerProgressBar.setProgressVisibility(8);
        this.footerProgressBar.setHintText(R.string.up_refresh_more);
        ToastUtils.show(this.hostActivity, R.string.network_Unavailable);
      }
      else
      {
        // Clearing hasMore before the request stops further scroll events from starting a second
        // request for the same offset.
        this.hasMore = false;
        this.footerProgressBar.setProgressVisibility(0);
        this.footerProgressBar.setHintText(R.string.loading_wait);
        WhistleHttpApi.getInstance().getAppCommentList(this.appId, this.loadedCount, 10, new HttpCallback()
        {
          @Override
          public final void onResponse(HttpResponse2 response)
          {
            DataObject dataObj = (DataObject)response.data;
            if (dataObj.isOk())
            {
              GetAppCommentListResultBean resultBean = (GetAppCommentListResultBean)dataObj.getData();
              AppCommentFragment.this.totalCount = resultBean.getTotal();
              // The offset advances by the number of items actually returned, which may be fewer
              // than the 10 requested.
              AppCommentFragment.this.loadedCount += resultBean.getList_data().size();
              AppCommentFragment.this.addCommentItems(resultBean.getList_data());
              AppCommentFragment.this.adapter.notifyDataSetChanged();
              if (resultBean.getStatistics() != null)
              {
                AppCommentFragment.this.updateStatistics(resultBean.getStatistics());
              }
              AppCommentFragment.this.footerProgressBar.setProgressVisibility(8);
              // Once every comment is loaded it returns before hasMore is set again, so paging
              // stays off.
              if (AppCommentFragment.this.loadedCount >= AppCommentFragment.this.totalCount)
              {
                AppCommentFragment.this.footerProgressBar.setHintText(R.string.no_more);
                return;
              }
              AppCommentFragment.this.footerProgressBar.setHintText(R.string.up_refresh_more);
            }
            else
            {
              AppCommentFragment.this.footerProgressBar.setProgressVisibility(8);
              AppCommentFragment.this.footerProgressBar.setHintText(R.string.pull_up_more);
              ToastUtils.makeText(dataObj.getMsg(), 0).show();
            }
            // Reached after a failed response and after a page that leaves more to load, so paging
            // can resume.
            AppCommentFragment.this.hasMore = true;
          }
        });
      }
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
  {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only request 100, started by the comment button, is handled; a reload happens only if the
    // editor returns 100 and the network check passes.
    switch (requestCode)
    {
      case 100:
        if ((resultCode == 100) && WhistleUtils.checkNetworkWithToast((Context)this.hostActivity))
        {
          this.activity.setLoadingViewState(1);
          WhistleHttpApi.getInstance().getAppCommentList(this.appId, 0, 20, new CommentRefreshCallback(this));
        }
        break;
      default:
        break;
    }
  }

  private static final class CommentButtonClickListener
    implements View.OnClickListener
  {
    final AppCommentFragment fragment;

    CommentButtonClickListener(AppCommentFragment fragment)
    {
      this.fragment = fragment;
    }

    @Override
    public final void onClick(View v)
    {
      Intent intent = new Intent(fragment.hostActivity, AppCommentActivity.class);
      intent.putExtra("app_id", fragment.appId);
      intent.putExtra("isPosted", fragment.isPosted);
      // 131072 is Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an existing editor instance
      // forward instead of starting a new one.
      intent.addFlags(131072);
      fragment.startActivityForResult(intent, 100);
      String appName = fragment.hostActivity.getIntent().getStringExtra("app_name");
      // Records a count event with the app's name, read from the host's launch intent.
      StatisticsUtils.onCountEvent(fragment.hostActivity, "114", StatisticsUtils.buildAppParams(appName));
    }
  }

  private static final class CommentViewBinder
    implements MultiLayoutAdapter.ViewBinder
  {
    final AppCommentFragment fragment;

    CommentViewBinder(AppCommentFragment fragment)
    {
      this.fragment = fragment;
    }

    /**
     * Returns true when it has set the view itself; false leaves the view to MultiLayoutAdapter.
     * Time, rating and reply are handled here, and the rating only when its value is an Integer.
     */
    @Override
    public final boolean setViewValue(View view, Object data, Object textToSet)
    {
      boolean isBinded = false;
      String comment_time;
      if (view.getId() == R.id.app_comment_time)
      {
        comment_time = (String)data;
        ((TextView)view).setText(comment_time);
        isBinded = true;
      }
      else if ((view.getId() == R.id.app_rating) && ((data instanceof Integer)))
      {
        ((RatingBar)view).setRating(((Integer)data).intValue());
        isBinded = true;
      }
      else if (view.getId() == R.id.app_comment_reply)
      {
        comment_time = (String)data;
        // The reply view is hidden when there is no reply, but its text is still set with the
        // prefix.
        if (TextUtils.isEmpty(comment_time))
          view.setVisibility(8);
        else
          view.setVisibility(0);
        ((TextView)view).setText("回复：" + comment_time);
        isBinded = true;
      }
      return isBinded;
    }
  }

  /**
   * Reloads the first page after a comment is posted. Unlike loadComments, it keeps the existing
   * adapter, only refreshes its data, and also updates the activity's rating bar.
   */
  private static final class CommentRefreshCallback extends DefaultResponseListener
  {
    final AppCommentFragment fragment;

    CommentRefreshCallback(AppCommentFragment fragment)
    {
      this.fragment = fragment;
    }

    @Override
    public final void onResponse(HttpResponse2 response)
    {
      DataObject dataObj = (DataObject)response.data;
      if (dataObj.isOk())
      {
        GetAppCommentListResultBean resultBean = (GetAppCommentListResultBean)dataObj.getData();
        // Resets the paging offset to the size of this first page, since the list is replaced
        // further down.
        fragment.loadedCount = resultBean.getList_data().size();
        fragment.totalCount = resultBean.getTotal();
        fragment.isPosted = fragment.isPosted;
        fragment.footerProgressBar.setProgressVisibility(8);
        // This mirrors the first-page rule in loadComments: more than 20 in total means there are
        // more pages, so paging is turned back on.
        if (fragment.totalCount > 20)
        {
          fragment.footerProgressBar.setHintText(R.string.up_refresh_more);
          fragment.hasMore = true;
        }
        else
        {
          fragment.footerProgressBar.setHintText(R.string.no_more);
          fragment.hasMore = false;
        }
        if (resultBean.getStatistics() != null)
        {
          fragment.updateStatistics(resultBean.getStatistics());
          fragment.ratingBar.setRating((float)(Math.ceil(2.0F * resultBean.getStatistics().getAverage()) / 2.0D));
        }
        if (resultBean.getIscomment() == 1)
        {
          fragment.commentButton.setText(R.string.is_commented);
          fragment.commentButton.setTextColor(fragment.commentedColor);
          fragment.commentButton.setEnabled(false);
        }
        fragment.commentItems.clear();
        fragment.addCommentItems(resultBean.getList_data());
        fragment.adapter.notifyDataSetChanged();
        fragment.activity.dismissLoadingView();
      }
      else if (WhistleUtils.checkNetwork(fragment.hostActivity, ((TitleBarActivity)fragment.hostActivity).getAnanLoadingView()))
      {
        // Runs only when checkNetwork returns true. Status 408 sets loading state 2; any other
        // error dismisses the loading view and toasts the server message.
        if (dataObj.getStatus() == 408)
        {
          fragment.activity.setLoadingViewState(2);
        }
        else
        {
          fragment.activity.dismissLoadingView();
          ToastUtils.makeText(dataObj.getMsg(), 0).show();
        }
      }
    }
  }
}
