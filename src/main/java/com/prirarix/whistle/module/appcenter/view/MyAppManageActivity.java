/*
 * Lets the user rearrange apps between two four-column grids, a top one and a bottom one, by
 * dragging, and saves the new order to the server. dispatchTouchEvent drives each drag, whose
 * state lives in an ItemDragHelper. It moves a floating copy of the item and, as the finger passes
 * over cells, either reorders the top grid or pulls a bottom item into it. On release,
 * onDragFinish in the DragCallback applies the drop rules for the remove panel, the cancel-collect
 * panel and the top grid's size cap. The presenter holds the pending changes and reloads on each
 * resume, while showApps fills both grids; Save posts the sorted app ids and the deletions, and
 * Cancel or Back asks for confirmation when the presenter reports changes.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.FileLogger;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.http.ObjectTypeToken12;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;
import com.prirarix.whistle.module.appcenter.adapter.AppListBuilder;
import com.prirarix.whistle.module.appcenter.adapter.DragCallback;
import com.prirarix.whistle.module.appcenter.adapter.DragFloatView;
import com.prirarix.whistle.module.appcenter.adapter.ItemDragHelper;
import com.prirarix.whistle.module.appcenter.adapter.MyAppAdapter;
import com.prirarix.whistle.module.appcenter.adapter.ViewLocator;
import com.prirarix.whistle.module.appcenter.presenter.MyAppManagerPresenter;
import com.prirarix.whistle.module.appcenter.presenter.SaveResponseListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyAppManageActivity extends IphoneTitleBarActivity implements
        AppManageView {
    private final String tag = MyAppManageActivity.class.getSimpleName();
    private RelativeLayout rootLayout;
    private RecyclerView topRecyclerView;
    private RecyclerView bottomRecyclerView;
    private View saveButton;

    LinearLayout cancelCollectPanel;
    LinearLayout removePanel;

    /**
     * True while the remove panel counts as expanded. onDragItem compares it with the finger
     * position to decide whether to animate, and onDragFinish treats a drop made while it is true
     * as a removal.
     */
    boolean isExpanded;
    /**
     * Checked in onDragItem so that a new panel animation is not started while one is running.
     */
    boolean isAnimating;
    /**
     * Screen Y of the line past which a dragged item counts as over the remove panel. It is set by
     * a delayed runnable in onResume and holds 0 until that runs.
     */
    private int deleteLinePosition;
    /**
     * Normal and expanded remove-panel heights in pixels, read from dimensions in onCreate; they
     * are the two ends of the panel animation.
     */
    private int deleteHeight;
    private int maxDeleteHeight;

    MyAppAdapter topAdapter;
    MyAppAdapter bottomAdapter;
    /**
     * Shared drag state, read and updated by dispatchTouchEvent on every touch event.
     */
    ItemDragHelper touchHelper;

    @Override
    public com.prirarix.baselib.view.IPresenter initPresenter() {
        return new MyAppManagerPresenter<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_app_manage_layout);
        setIphoneTitle("管理");
        rootLayout = (RelativeLayout) findViewById(R.id.rl_app_manager_root);
        cancelCollectPanel = (LinearLayout) findViewById(R.id.cancel_collect_panel);
        removePanel = (LinearLayout) findViewById(R.id.remove_app_panel);

        topRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_top);
        // Both adapters start with empty lists; showApps later swaps in the real data.
        topAdapter = new MyAppAdapter(this, new ArrayList<AppBean>());
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        gridLayoutManager.setSpanSizeLookup(new TopSpanSizeLookup(this));
        topAdapter.setOnItemClickListener(new TopItemClickListener(this));
        topRecyclerView.setAdapter(topAdapter);
        topRecyclerView.setLayoutManager(gridLayoutManager);

        bottomRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_bottom);
        bottomAdapter = new MyAppAdapter(this, new ArrayList<AppBean>());
        GridLayoutManager bottomGridLayoutManager = new GridLayoutManager(this, 4);
        bottomGridLayoutManager.setSpanSizeLookup(new BottomSpanSizeLookup(this));
        bottomAdapter.setOnItemClickListener(new BottomItemClickListener(this));
        bottomRecyclerView.setAdapter(bottomAdapter);
        bottomRecyclerView.setLayoutManager(bottomGridLayoutManager);

        setLoadingViewListener(new LoadingListener(this));

        // The guide dialog shows while the preference flag is false; nothing in this class sets
        // that flag.
        if (!PreferenceUtils.getBoolean("key_my_app_manage_guide_flag", false)) {
            MyAppManageGuideDialog dialog = new MyAppManageGuideDialog(this);
            dialog.show();
        }

        deleteHeight = getResources().getDimensionPixelSize(R.dimen.app_manager_del_height);
        maxDeleteHeight = getResources().getDimensionPixelSize(R.dimen.app_manager_del_max_height);

        // The helper is told which grid is the top list and which the bottom one, and
        // dispatchTouchEvent relies on this to tell a reorder from a cross-list move. dragListener
        // is already non-null here because field initializers run before onCreate.
        touchHelper = new ItemDragHelper(rootLayout);
        touchHelper.mListRecycler = topRecyclerView;
        touchHelper.mGridRecycler = bottomRecyclerView;
        touchHelper.callback = dragListener;
    }

    private DragCallback dragListener = new DragCallback() {
        @Override
        public void onDragFinish(RecyclerView view, int itemPos, MotionEvent ev) {
            super.onDragFinish(view, itemPos, ev);
            Log.e(tag, "onDragFinish: " + view + " itemPos : " + itemPos);
            Log.e(tag, "onDragFinish:  isExpand --> " + isExpanded);

            // Makes the dragged bean visible again in the list it was dropped from, before any
            // rule below removes or moves it.
            if (view == topRecyclerView) {
                topAdapter.getData().get(itemPos).setVisibility(View.VISIBLE);
            } else if (view == bottomRecyclerView) {
                bottomAdapter.getData().get(itemPos).setVisibility(View.VISIBLE);
            }

            int[] topLoc = new int[2];
            topRecyclerView.getLocationInWindow(topLoc);

            // Dropped over the expanded remove panel: the item is queued once in the presenter's
            // pendingSortItems and taken out of its list. The panel then shrinks back to its
            // normal height.
            if (isExpanded) {
                // 取消收藏
                List<AppBean> datas = view == topRecyclerView ? topAdapter.getData() : bottomAdapter.getData();
                AppBean item = datas.get(itemPos);
                MyAppManagerPresenter presenter = (MyAppManagerPresenter) mPresenter;
                if (!presenter.pendingSortItems.contains(item)) {
                    presenter.pendingSortItems.add(item);
                }
                datas.remove(item);
                view.getAdapter().notifyItemRemoved(itemPos);
                if (view == bottomRecyclerView) {
                    bottomAdapter.refreshApps();
                }
                removePanel.getLayoutParams().height = deleteHeight;
                removePanel.requestLayout();
            } else if(cancelCollectPanel.getVisibility() == View.VISIBLE){
                int[] maskLoc = new int[2];
                cancelCollectPanel.getLocationInWindow(maskLoc);
                Log.e(tag, "onDragFinish:  mask " + maskLoc[0] + "  :  " + maskLoc[1] + "  height --> " + cancelCollectPanel.getHeight());
                boolean isInMask = (ev.getRawY() > maskLoc[1] && ev.getRawY() < maskLoc[1] + cancelCollectPanel.getHeight());
                Log.e(tag, "onDragFinish:  is in mask : " + isInMask);
                if (isInMask) {
                    AppBean srcItem = topAdapter.getData().get(itemPos);
                    ((MyAppManagerPresenter) mPresenter).addToMyApps(srcItem);
                }
            } else if(view == topRecyclerView && cancelCollectPanel.getVisibility() == View.GONE){
                MyAppAdapter adapter = (MyAppAdapter) view.getAdapter();
                List<AppBean> topItems = adapter.getData();
                if (topItems.size() < 13 && !topItems.contains(((MyAppManagerPresenter)mPresenter).getAddButtonItem())) {
                    int position = topItems.size() - 2;
                    topItems.add(position, ((MyAppManagerPresenter)mPresenter).getAddButtonItem());
                    adapter.notifyItemInserted(position);
                } else if (topItems.size() == 13 && topItems.contains(((MyAppManagerPresenter)mPresenter).getAddButtonItem())) {
                    int addPos  = topItems.indexOf(((MyAppManagerPresenter)mPresenter).getAddButtonItem());
                    topItems.remove(addPos);
                    adapter.notifyItemRemoved(addPos);
                } else if (topItems.size() > 13 ||
                        (topItems.size() == 13 && !topItems.contains(((MyAppManagerPresenter)mPresenter).getAddButtonItem()))) {
                    AppBean t = topAdapter.getData().get(itemPos);
                    topAdapter.getData().remove(t);
                    topAdapter.notifyItemRemoved(itemPos);
                    // rollback
                    ((MyAppManagerPresenter) mPresenter).addToMyApps(t);
                    ToastUtils.show("首页应用至多添加11个");
                }
            } else if(view == bottomRecyclerView && ev.getRawY() > topLoc[1] && ev.getRawY() < topLoc[1] + topRecyclerView.getHeight()){
                AppBean srcItem = bottomAdapter.getData().get(itemPos);
                List<AppBean> topItems = topAdapter.getData();
                if (!topItems.contains(srcItem)) {
                    // add to top data
                    if (topItems.size() > 12 ||
                            (topItems.size() == 12 && !topItems.contains(((MyAppManagerPresenter)mPresenter).getAddButtonItem()))) {
                        ToastUtils.show("首页应用至多添加11个");
                    } else {
                        // The item normally goes two from the end. Below 12 items without the add
                        // button, that button is inserted there first and the item then goes in at
                        // the same index, ahead of it: with 8 items they land at 6 and 7. At 12
                        // with the add button, the button is removed and the item takes index 10,
                        // next to last.
                        int position = topItems.size() - 2;
                        if (topItems.size() < 12 && !topItems.contains(((MyAppManagerPresenter)mPresenter).getAddButtonItem())) {
                            position = topItems.size() - 2;
                            topItems.add(position, ((MyAppManagerPresenter)mPresenter).getAddButtonItem());
                            topAdapter.notifyItemInserted(position);
                        } else if (topItems.size() == 12 && topItems.contains(((MyAppManagerPresenter)mPresenter).getAddButtonItem())) {
                            int addPos  = topItems.indexOf(((MyAppManagerPresenter)mPresenter).getAddButtonItem());
                            topItems.remove(addPos);
                            topAdapter.notifyItemRemoved(addPos);
                            position = topItems.size() - 1;
                        }
                        topItems.add(position, srcItem);
                        topAdapter.notifyItemInserted(position);

                        // The index is looked up before removal so the bottom adapter is told the
                        // right slot, and it is notified only if the bean was actually there.
                        int removedPos = bottomAdapter.getData().indexOf(srcItem);
                        if(bottomAdapter.getData().remove(srcItem)) bottomAdapter.notifyItemRemoved(removedPos);
                        bottomAdapter.refreshApps();
                    }
                }
            }
            // Both panels are hidden after every drop, whichever branch ran.
            cancelCollectPanel.setVisibility(View.GONE);
            removePanel.setVisibility(View.GONE);
        }

        @Override
        public void onDragItem(View view, MotionEvent ev) {
            int[] removeLoc = new int[2];
            view.getLocationInWindow(removeLoc);
            // 屏幕坐标
            boolean expand = ev.getRawY() + view.getHeight() * 0.5 > deleteLinePosition;
            Log.e(tag, "onDragItem:  del --> " + deleteLinePosition + "  : float --> " + view.getHeight() + "  end : " + (ev.getRawY() + view.getHeight() * 0.5));
            // Animates only when the state changes and never while an animation runs, so repeated
            // move events do not restart it.
            if(!isAnimating && isExpanded != expand) {
                animateRemovePanel(expand);
            }
        }
    };

    // Animates the remove panel between its normal and its expanded height
    private void animateRemovePanel(boolean expand) {
        // Expanding runs from deleteHeight to maxDeleteHeight and collapsing runs the reverse,
        // over 100 ms. The listeners attached here receive the activity and the direction.
        ValueAnimator anim = ValueAnimator.ofInt(expand ? deleteHeight : maxDeleteHeight, expand ? maxDeleteHeight : deleteHeight);
        anim.addUpdateListener(new RemovePanelUpdateListener(this));
        anim.addListener(new RemovePanelAnimatorListener(this, expand));
        anim.setDuration(100);
        anim.start();
    }

    @Override
    protected View createLeftView() {
        View v = generateTextLeftView("取消");
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes at once when the presenter reports no changes; otherwise the user must
                // confirm discarding them.
                if (((MyAppManagerPresenter) mPresenter).hasChanges()) {
                    showDiscardDialog();
                } else {
                    finish();
                }
            }
        });
        return v;
    }

    @Override
    protected View createRightView() {
        saveButton = generateTextRightView("保存");
        // Stays disabled until showApps receives two non-empty lists.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new ContinuousClickListener() {

            @Override
            public void onContinuousClick(View v) {
                MyAppManagerPresenter presenter = (MyAppManagerPresenter) mPresenter;
                WhistleHttpApi api = WhistleHttpApi.getInstance();
                List sortList = new ArrayList<>();
                // Only the normal apps in the presenter's gridItems are sent, ranked in reverse
                // order: with three apps the first gets sort "3" and the last "1".
                List apps = AppListBuilder.filterNormalApps(presenter.gridItems);
                for (int i = 0; i < apps.size(); i++) {
                    MyAppManagerPresenter.SortBean sortBean = presenter.new SortBean();
                    AppBean app = (AppBean) apps.get(i);
                    sortBean.setSort("" + (apps.size() - i));
                    sortBean.setApp_id(app.getApp_id());
                    sortList.add(sortBean);
                }
                String data = WhistleUtils.gson.toJson(sortList);
                // The deletions come from the presenter as a separate JSON string. Both strings go
                // as the data and del fields of a POST, and SaveResponseListener handles the reply
                // using the presenter.
                String del = presenter.toSortJson();
                SaveResponseListener listener = new SaveResponseListener(presenter);
                HashMap<String, String> params = new HashMap<>();
                params.put("data", data);
                params.put("del", del);
                Type type = new ObjectTypeToken12().getType();
                HttpDispatcher.dispatch(new HttpResponse2(400047, "m=collection&a=addMain", params, listener, type,
                        HttpRequest.HttpMethod.POST));
            }
        });
        return saveButton;
    }

    @Override
    public final void showApps(List<AppBean> topDatas, List<AppBean> bottomDatas) {
        // Before display, the next-to-last bottom item is dropped when its item type is 3 and its
        // app name is "1". This needs more than two items, and it changes the caller's list.
        if(!ListUtils.isEmpty(bottomDatas) && bottomDatas.size() > 2) {
            AppBean t = bottomDatas.get(bottomDatas.size() - 2);
            if(t.getItemType() == 3 && "1".equals(t.getApp_name())) {
                bottomDatas.remove(bottomDatas.size() - 2);
            }
        }

        topAdapter.setData(topDatas);
        bottomAdapter.setData(bottomDatas);

        topAdapter.notifyDataSetChanged();
        bottomAdapter.notifyDataSetChanged();

        saveButton.setEnabled(!ListUtils.isEmpty(topDatas) && !ListUtils.isEmpty(bottomDatas));
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyAppManagerPresenter) mPresenter).loadMyApps(actLoadingView);
        // The line is measured 500 ms later, after the content view has been laid out. It sits
        // deleteHeight above the content's bottom edge: top 200 and height 1600 with a 150-pixel
        // panel give 1650.
        application.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = getContentView();
                int[] loc = new int[2];
                view.getLocationInWindow(loc);
                FileLogger.debug(tag, "onResume: " + loc[1] + "  :  " + view.getHeight());
                deleteLinePosition = loc[1] + view.getHeight() - deleteHeight;
            }
        }, 500);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ItemDragHelper helper = touchHelper;
        // The raw touch point is stored on every event, whether or not a drag is active.
        helper.downX = ev.getRawX();
        helper.downY = ev.getRawY();
        Log.e("ItemTouchHelper", "onTouch: " + helper.downX + " -- " + helper.downY);
        boolean handled;
        // Without an active drag the event goes to normal dispatch. During a drag it is consumed
        // here, so the lists underneath do not receive it.
        if (!helper.mIsDragging) {
            handled = false;
        } else {
            // move the floating copy of the dragged item with the finger
            DragFloatView floatView = helper.mOverlay;
            int x = (int) helper.downX;
            int y = (int) helper.downY;
            // The floating copy follows the finger, shifted by its stored offsets, through a
            // window layout update.
            if (floatView.floatView != null) {
                floatView.layoutParams.x = x - floatView.offsetX;
                floatView.layoutParams.y = y - floatView.offsetY;
                floatView.windowManager.updateViewLayout(floatView.floatView, floatView.layoutParams);
            }
            helper.callback.onDragItem(helper.mOverlay.floatView, ev);
            float touchX = helper.downX;
            float touchY = helper.downY;
            // Only a RecyclerView found under the finger in the root layout takes part in
            // reordering.
            View target = ViewLocator.findViewUnder(helper.mRootView, touchX, touchY);
            if (target != null && target instanceof RecyclerView) {
                RecyclerView recyclerView = (RecyclerView) target;
                float[] touchPoint = new float[2];
                int[] location = new int[2];
                recyclerView.getLocationOnScreen(location);
                touchPoint[0] = touchX - location[0];
                touchPoint[1] = touchY - location[1];
                int paddingTop = recyclerView.getPaddingTop();
                int bottomLimit = recyclerView.getHeight() - recyclerView.getPaddingBottom();
                // The local Y is clamped between the top padding and the height minus the bottom
                // padding, so a finger just above or below the list still maps onto an edge row.
                touchPoint[1] = Math.min(Math.max(touchPoint[1], paddingTop), bottomLimit);
                View child = recyclerView.findChildViewUnder(touchPoint[0], touchPoint[1]);
                RecyclerView lastView = helper.targetRecycler;
                int targetPos = ItemDragHelper.getAdapterPosition(child);
                Log.e("ItemTouchHelper", "getTargetItemPos:1 " + targetPos);
                if (targetPos != -1) {
                    Log.e("ItemTouchHelper", "getTargetItemPos: " + targetPos + " -- " + helper.fromPosition);
                    // Hovering over the item's own cell in the same list gives no target.
                    if (targetPos == helper.fromPosition && lastView == recyclerView) {
                        targetPos = -1;
                    }
                }
                Log.e("ItemTouchHelper", "moveIfNecessary: target" + targetPos);
                // The first event that finds a list records the start position and that list.
                // Since lastPos then equals targetPos, no move happens on that event.
                if (helper.fromPosition == -1) {
                    helper.fromPosition = targetPos;
                    helper.targetRecycler = recyclerView;
                    Log.e("ItemTouchHelper", "moveIfNecessary: position" + helper.fromPosition);
                }
                if (targetPos != -1) {
                    int lastPos = helper.fromPosition;
                    boolean needChange;
                    // A move needs a different cell under the finger. It happens when the finger
                    // is more than half a cell below the child's top, or less than half a cell
                    // right of its left edge. Example: a 200x200 cell at left 0, top 400 with the
                    // finger at (150, 450) gives 50 and 150; neither test passes, so nothing
                    // moves.
                    if (child != null && lastPos != -1 && targetPos != -1 && lastPos != targetPos) {
                        int top = child.getTop();
                        int moveLimit = (int) (top + child.getHeight() * 0.5F);
                        Log.e("ItemTouchHelper", "isItemNeedChange: " + top + "==height:" + child.getHeight()
                                + " width: " + child.getWidth() + "  touchX : " + touchPoint[0]
                                + "==touchY:" + touchPoint[1] + "moveLimit==" + moveLimit
                                + "lastItemPos > itemPos===" + (lastPos > targetPos));
                        needChange = Math.abs(touchPoint[1] - child.getTop()) > child.getHeight() * 0.5F
                                || Math.abs(touchPoint[0] - child.getLeft()) < child.getWidth() * 0.5F;
                    } else {
                        needChange = false;
                    }
                    Log.e("ItemTouchHelper", "moveIfNecessary: " + needChange);
                    if (needChange) {
                        // Cells whose holder has canMove false are never displaced.
                        ItemViewHolder holder = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(targetPos);
                        Log.e("ItemTouchHelper", "moveIfNecessary: can move" + holder.canMove);
                        if (holder.canMove) {
                            // Only two moves happen while dragging: a reorder within the top list,
                            // or a bottom item moving into the top list. In both, fromPosition
                            // then tracks the item's new index.
                            if (helper.targetRecycler == helper.mListRecycler && helper.targetRecycler == recyclerView) {
                                // reorder inside the top list
                                MyAppAdapter adapter = (MyAppAdapter) recyclerView.getAdapter();
                                List<AppBean> items = adapter.getData();
                                // Moving from 2 to 5 removes index 2 and inserts at 5, which
                                // shifts items 3 to 5 up by one.
                                items.add(targetPos, items.remove(helper.fromPosition));
                                adapter.notifyItemMoved(helper.fromPosition, targetPos);
                                helper.fromPosition = targetPos;
                                Log.e("ItemTouchHelper", "notifyItemMoved: " + helper.fromPosition + "  :  " + targetPos);
                            } else if (helper.targetRecycler == helper.mGridRecycler && recyclerView == helper.mListRecycler) {
                                // move the item from the bottom list into the top list
                                MyAppAdapter sourceAdapter = (MyAppAdapter) helper.mGridRecycler.getAdapter();
                                List<AppBean> sourceItems = sourceAdapter.getData();
                                AppBean bean = sourceItems.get(helper.fromPosition);
                                boolean removed = sourceItems.remove(bean);
                                MyAppAdapter targetAdapter = (MyAppAdapter) helper.mListRecycler.getAdapter();
                                List<AppBean> targetItems = targetAdapter.getData();
                                boolean inserted;
                                // A bean already in the top list is not duplicated, yet it is
                                // still removed from the bottom list.
                                if (!targetItems.contains(bean)) {
                                    targetItems.add(targetPos, bean);
                                    inserted = true;
                                } else {
                                    inserted = false;
                                }
                                if (inserted) {
                                    targetAdapter.notifyItemInserted(targetPos);
                                    sourceAdapter.refreshApps();
                                }
                                if (removed) {
                                    sourceAdapter.notifyItemRemoved(helper.fromPosition);
                                }
                                // After crossing, the drag continues as a top-list drag, so later
                                // moves use the reorder branch and the drop is judged for the top
                                // list.
                                helper.targetRecycler = helper.mListRecycler;
                                helper.fromPosition = targetPos;
                            }
                        }
                    }
                }
            }
            // Release, cancel or outside ends the drag. onDragFinish gets the list and index the
            // item ended in, the dragged view is made visible, and the floating copy is removed
            // from the window.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL
                    || ev.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                if (helper.mIsDragging) {
                    helper.callback.onDragFinish(helper.targetRecycler, helper.fromPosition, ev);
                    helper.mDraggedView.setVisibility(View.VISIBLE);
                    DragFloatView dragFloatView = helper.mOverlay;
                    if (dragFloatView.floatView != null && dragFloatView.windowManager != null) {
                        dragFloatView.windowManager.removeView(dragFloatView.floatView);
                    }
                }
                helper.mIsDragging = false;
            }
            handled = true;
        }
        // A consumed drag event short-circuits the or, so super.dispatchTouchEvent runs only when
        // no drag is active.
        return handled || super.dispatchTouchEvent(ev);
    }


    private void showDiscardDialog() {

        // Only the confirm button is given a listener, and it closes the screen.
        WhistleUtils.showCenterDialogText(context, "提示", "当前页面已发生变更，\n确定放弃修改吗", "确定", "取消",
                false, new ContinuousClickListener(500) {

                    @Override
                    public void onContinuousClick(View v) {
                        finish();
                    }
                }, null, 0);
    }

    @Override
    public final void onSaved() {
        finish();
    }

    /**
     * Replaces the contents of the presenter's listItems in place rather than assigning a new
     * list, so holders of that list object see the new items.
     */
    public final void updateListItems(List<AppBean> datas) {
        MyAppManagerPresenter presenter = (MyAppManagerPresenter) mPresenter;
        presenter.listItems.clear();
        presenter.listItems.addAll(datas);
    }

    @Override
    public void onBackPressed() {
        // Same check as the Cancel button, so Back and Cancel both ask before discarding changes.
        if(((MyAppManagerPresenter) mPresenter).hasChanges()){
               showDiscardDialog();
        } else{
              super.onBackPressed();
        }
    }

}
