/*
 * Starts a drag of a RecyclerView item by hiding the real item and showing a snapshot of it in a
 * separate application window added through WindowManager. The public fields hold the drag state
 * and are read and written directly by callers. downX and downY must be set before startDrag,
 * which reads them to work out where the press point lies inside the item. getAdapterPosition maps
 * an item view back to its adapter position, or -1 when it cannot.
 */
package com.prirarix.whistle.module.appcenter.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;

public final class ItemDragHelper {


    // 按下时的坐标
    public float downX, downY;
    // 是否处于拖拽排序模式
    public boolean mIsDragging;
    // 排序开始的位置
    public int fromPosition = -1;
    // 正在拖动的item视图
    public View mDraggedView;
    // 被拖动进入的视图
    public RecyclerView targetRecycler;

    public ViewGroup mRootView;

    /**
     * Holds the floating window's view, window manager, layout params and press offset. It is
     * created once, and startDrag reassigns all of these on each call.
     */
    public final DragFloatView mOverlay;

    public RecyclerView mListRecycler;
    public RecyclerView mGridRecycler;

    /**
     * Starts as an empty DragCallback subclass, so the field is non-null even if no callback is
     * ever assigned.
     */
    public DragCallback callback = new DefaultDragCallback();

    static final class DefaultDragCallback extends DragCallback {
    }

    public ItemDragHelper(ViewGroup rootView) {
        this.mRootView = rootView;
        mOverlay = new DragFloatView();
    }

    public final void startDrag(@NonNull ItemViewHolder holder) {
        mDraggedView = holder.contentView;
        // 显示为空洞
        mDraggedView.setVisibility(View.INVISIBLE);
        if (holder.dragHandle instanceof DragHandleView) {
            ((DragHandleView)holder.dragHandle).setVisibility(View.INVISIBLE);
        }
        holder.getAdapterPosition();
        mIsDragging = true;
        // Both go back to their empty values, so nothing from an earlier drag carries over into
        // this one.
        fromPosition = -1;
        targetRecycler = null;

        // 初始化悬浮拖拽用的ImageView
        DragFloatView overlay = mOverlay;
        View dragged = mDraggedView;
        float startPointX = downX;
        float startPointY = downY;
        // 初始化
        ImageView imgView = new ImageView(dragged.getContext());
        // 浮层加载imageview
        {
            // 如果图片原来已经存在,让图片全部回收
            dragged.destroyDrawingCache();
            // Destroying the old cache first makes getDrawingCache render the view's current look
            // instead of returning an older bitmap.
            dragged.setDrawingCacheEnabled(true);
            Bitmap dragBitmap = dragged.getDrawingCache();
            // If no usable bitmap comes back, the ImageView is still used as the floating view but
            // shows no image.
            if (dragBitmap != null && !dragBitmap.isRecycled()) {
                imgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                imgView.setImageBitmap(dragBitmap);
            }
            overlay.floatView = imgView;
        }
        // 初始化wm
        overlay.windowManager = (WindowManager) overlay.floatView.getContext().getSystemService(Context.WINDOW_SERVICE);

        // 初始化lp
        {
            View view = overlay.floatView;
            overlay.layoutParams = new WindowManager.LayoutParams();
            overlay.layoutParams.token = view.getWindowToken();
            overlay.layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            overlay.layoutParams.format = PixelFormat.TRANSLUCENT;
            overlay.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            overlay.layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            // The floating copy is 10 percent larger than the item. A 200 by 100 pixel item gives
            // a 220 by 110 window, truncated to int.
            overlay.layoutParams.width = (int) (dragged.getWidth() * 1.1F);
            overlay.layoutParams.height = (int) (dragged.getHeight() * 1.1F);
            int[] location = new int[2];
            dragged.getLocationOnScreen(location);
            // With LEFT|TOP gravity, x and y count from the top-left corner, so the window starts
            // over the item's on-screen position.
            overlay.layoutParams.x = location[0];
            overlay.layoutParams.y = location[1];
            overlay.windowManager.addView(overlay.floatView, overlay.layoutParams);
            // This is the press point's offset from the item's top-left corner. A press at (350,
            // 620) on an item at (300, 600) gives (50, 20). downX and downY must be in screen
            // coordinates for this difference to hold.
            overlay.offsetX = (int) (startPointX - location[0]);
            overlay.offsetY = (int) (startPointY - location[1]);
        }
    }

    /**
     * @param v view
     * @return 若view未被recyclerview管理,返回-1
     */
    public static int getAdapterPosition(View v) {
        int pos = -1;
        // Any failure is caught and yields -1. This includes layout params that are not
        // RecyclerView.LayoutParams (ClassCastException) and null layout params
        // (NullPointerException).
        try {
            if(null == v){
                return -1;
            }
            RecyclerView.LayoutParams llp = (RecyclerView.LayoutParams) v.getLayoutParams();
            pos = llp.getViewAdapterPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pos;
    }
}
