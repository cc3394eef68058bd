/*
 * A full-window overlay that draws a drag bubble: a circle at the anchor that shrinks with scale,
 * a curved neck, and a circle or bitmap under the finger. Callers write the public drag fields;
 * onDraw reads them each frame. Setting exploding plays three bitmap frames at the release point,
 * then notifies listeners for targetView and resets. A queue of pendingViews explodes each view's
 * center in turn, one frame per draw. Frames are loaded on demand and recycled when each animation
 * ends, together with dragBitmap.
 */
package com.prirarix.whistle.common.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.DisplayUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 附着在窗口上的气泡
 */
public class DragBubbleView extends View {
	/**
	 * Anchor center, drawn with radius times scale; zeroed by reset.
	 */
	public float centerX;
	private Path path = new Path();
	//初始化画笔
	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);;
	public float centerY;

	//比例
	public float scale = 1.0f;
	//最小比例
	public float minScale = 0.2f;
	public float maxDistance;

	public float touchX;
	public float touchY;

	/** 圆心到手指位置的距离 */
	public float distance;
	/** 气泡半径 */
	public int radius;

	/**
	 * Matches the three explosion drawables that loadFrames decodes; it also sizes the frames
	 * array.
	 */
	private int frameCount = 3;

	/**
	 * 所有帧的图片资源
	 */
	private Bitmap[] frames;
	/**
	 * Index of the next frame to draw; it is shared by the drag explosion and the queued
	 * explosions, and both put it back to 0 when done.
	 */
	private int frameIndex;
	/** 爆炸动画单帧宽 */
	private int frameWidth;
	/** 爆炸动画单帧高 */
	private int frameHeight;

	public OnDragListener listener;
	private boolean hasPending;
	private List<View> pendingViews;
	/**
	 * Explosion center; (0, 0) means not chosen yet, so a real point at the exact origin would be
	 * picked again.
	 */
	private float explodeX;
	private float explodeY;

	public boolean isReady = true;
	public boolean dragging;
	public boolean exploding;
	public Bitmap dragBitmap;
	public View targetView;
	private HashMap<String, OnDragListener> listeners;

	//气泡的原始半径
	public static int bubbleRadiusPx;

	/** 利用此方法自动添加view到指定的根view中，否则需要开发者手动添加 */
	public static DragBubbleView attach(Activity activity) {
		// The overlay is added last to the content frame with match-parent size, so it draws over
		// that frame's other children.
		ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
		DragBubbleView dragBubbleView = new DragBubbleView(activity.getApplication());
		decorView.addView(dragBubbleView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Static and shared by every instance; set to 20dp only after the view is built, so the
		// constructor cannot read it.
		bubbleRadiusPx = UiUtils.dpToPx(activity, 20.0f);
		return dragBubbleView;
	}

	private DragBubbleView(Context context) {
		this(context, null);
	}

	public DragBubbleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragBubbleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setColor(Color.RED);
		maxDistance = DisplayUtils.dpToPx(86.0f, context);
		// The view starts hidden; the pending path or a caller makes it visible.
		setVisibility(View.GONE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Touch at exactly 0 counts as no touch, which is what reset leaves behind.
		if (dragging && touchX != 0 && touchY != 0) {
			// Below minScale (0.2) the anchor circle and neck are skipped and only the finger end
			// is drawn.
			if (scale >= minScale) {// 绘制水滴需要的

				if (distance != 0) {
					// Assuming distance is the length from center to touch, sina and cosa give the
					// normal to the drag line. Example: center (100,100), touch (100,200),
					// distance 100 gives sina 1, cosa 0. The neck then runs between (100±r·scale,
					// 100) and (100±r, 200), bending through the control point (100,150).
					path.reset();

					//计算拖拽方向的正弦和余弦
					float sina = (touchY - centerY) / distance;
					float cosa = (centerX - touchX) / distance;
					//确定起点
					path.moveTo(centerX - radius * sina * scale, centerY - radius * cosa * scale);
					//确定连接线的另一起点
					path.lineTo(centerX + radius * sina * scale, centerY + radius * cosa * scale);
					//(控制点,终点)--这里是二阶贝塞尔曲线
					path.quadTo((centerX + touchX) / 2, (centerY + touchY) / 2, touchX + radius * sina, touchY + radius * cosa);
					//这里使用直线连接到手指位置一侧
					path.lineTo(touchX - radius * sina, touchY - radius * cosa);
					// The second curve returns to the first start point, closing the shape before
					// it is filled.
					path.quadTo((centerX + touchX) / 2, (centerY + touchY) / 2, centerX - sina * radius * scale, centerY - cosa * radius * scale);
					canvas.drawPath(path, paint);
				}

				// Drawn after the neck path, so the anchor circle covers the neck's base.
				canvas.drawCircle(centerX, centerY, radius * scale, paint);
			}

			// The finger end is a full-radius circle, or dragBitmap centered on the touch point.
			if (dragBitmap == null) {
				canvas.drawCircle(touchX, touchY, radius, paint);
			} else {
				canvas.drawBitmap(dragBitmap, touchX - dragBitmap.getWidth() / 2, touchY - dragBitmap.getHeight() / 2, null);
			}
		}

		if (exploding) {
			// One frame per draw. Frame 0 asks for an immediate redraw; frames 1 and 2 each wait
			// 100ms. The draw after frame 2 finds frameIndex 3 and runs the finishing branch.
			if (frameIndex < frameCount) {//如果绘制的东西的次数没有达到正在包含的帧数，此时可以开始播放动画
				// The point is taken from the touch on the first frame, so later frames stay where
				// the bubble was released.
				if (explodeX == 0 && explodeY == 0) {
					explodeX = touchX;
					explodeY = touchY;
				}
				//以爆炸点为中心绘制当前帧
				canvas.drawBitmap(frames[frameIndex], explodeX - frameWidth / 2, explodeY - frameHeight / 2, null);
				frameIndex++;
				if (frameIndex == 1) {
					invalidate();
				} else {
					postInvalidateDelayed(100);
				}
			} else {
				exploding = false;
				frameIndex = 0;
				recycleFrames();
				// The do/while(false) lets break skip all notification when no target is set.
				do {
					if (targetView == null) {
						break;
					}
					// Gives the parent back its right to intercept touches.
					targetView.getParent().requestDisallowInterceptTouchEvent(false);
					if (listener != null) {
						listener.onDragDismiss(targetView);
					}
					// Only the first entry whose key equals the target's tag is called; a tag that
					// is not a String never equals a key.
					if (listeners != null) {
						Set<Map.Entry<String, OnDragListener>> entrySet = listeners.entrySet();
						Iterator<Map.Entry<String, OnDragListener>> iterator = entrySet.iterator();
						while (true) {
							if (!iterator.hasNext()) {
								break;
							}
							Map.Entry<String, OnDragListener> entry = iterator.next();
							String key = entry.getKey();
							Object targetTag = targetView.getTag();
							if (targetTag != null && key.equals(targetTag)) {
								OnDragListener value = entry.getValue();
								value.onDragDismiss(targetView);
								break;
							}
						}
					}
				} while (false);
				// The explosion point is cleared before reset, which hides the view and zeroes the
				// touch point.
				explodeX = explodeY = 0;
				reset();
				// Frames were just recycled, so the pending branch reloads them and makes the view
				// visible again on that later draw.
				if (pendingViews != null && pendingViews.size() > 0) {
					hasPending = true;
					postInvalidateDelayed(100);
				}
			}
		}

		if (hasPending) {//等待绘制的view
			// Each pass draws one frame and returns. When a view's frames run out, it is removed
			// and the loop picks the next view in the same draw call.
			while (pendingViews != null && pendingViews.size() > 0) {
				if (frames == null) {
					loadFrames();
					setVisibility(View.VISIBLE);
				}
				if (explodeX == 0 && explodeY == 0) {
					View pendingView = pendingViews.get(0);
					int width = pendingView.getWidth();
					int height = pendingView.getHeight();
					int[] location = new int[2];
					int x = 0, y = 0;
					pendingView.getLocationOnScreen(location);
					//取视图中心点，纵坐标减去状态栏高度
					x = location[0] + width / 2;
					// The view's screen center, moved up by the status bar height to match this
					// overlay's coordinates. Example: at (40,300), size 80x40, with a 60px status
					// bar, the point is (80,260).
					y = location[1] - DisplayUtils.getStatusBarHeight(WhistleApplication.getInstance2().topActivity) + height / 2;
					explodeX = x;
					explodeY = y;
					// The queued view is hidden as its explosion starts.
					pendingView.setVisibility(View.GONE);
				}
				if (frameIndex < frameCount) {
					canvas.drawBitmap(frames[frameIndex], explodeX - frameWidth / 2, explodeY - frameHeight / 2, null);
					frameIndex++;
					if (frameIndex == 1) {
						invalidate();
					} else {
						// Queued explosions space frames 160ms apart, slower than the 100ms used
						// after a drag.
						postInvalidateDelayed(160);
					}
					return;
				}

				frameIndex = 0;
				explodeX = explodeY = 0;
				pendingViews.remove(0);
			}
			// Once the queue is empty, the state is cleared, frames are freed and the overlay is
			// hidden.
			hasPending = false;
			pendingViews = null;
			recycleFrames();
			setVisibility(View.GONE);
		}
	}

	/**
	 * Each frame is recycled and nulled and the array is dropped, so the next animation must call
	 * loadFrames again. dragBitmap is recycled here as well.
	 */
	private void recycleFrames() {
		if (frames == null || frames.length == 0) {
			return;
		}
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] == null) {
				continue;
			}
			if (!frames[i].isRecycled()) {
				frames[i].recycle();
				frames[i] = null;
			}
		}
		frames = null;
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
	}

	/**
	 * 加载要满足播放的动画帧
	 */
	public void loadFrames() {
		// Does nothing if frames are already loaded. The first frame's size is used to center all
		// three.
		if (frames == null) {
			frames = new Bitmap[frameCount];
			frames[0] = BitmapFactory.decodeResource(getResources(), R.drawable.explosion_one);
			frames[1] = BitmapFactory.decodeResource(getResources(), R.drawable.explosion_two);
			frames[2] = BitmapFactory.decodeResource(getResources(), R.drawable.explosion_three);

			frameWidth = frames[0].getWidth();
			frameHeight = frames[0].getHeight();
		}
	}

	/**
	 * dragging is left as it is, but the drag branch still stops drawing because the touch point
	 * is now zero.
	 */
	final void reset() {
		setVisibility(View.GONE);
		isReady = true;
		centerX = centerY = touchX = touchY = 0;
		scale = 1.0f;
		targetView = null;
	}

	public interface OnDragListener {
		void onDragDismiss(View view);
	}

}
