/*
 * An ImageView that draws its drawable cut to the shape of a mask from the subclass's createMask.
 * onDraw renders the drawable into an off-screen ARGB_8888 bitmap at view size and applies the
 * mask with DST_IN. It then draws the result inside a saved layer. The masked bitmap is cached
 * weakly and the mask strongly; invalidate drops both, so the next draw rebuilds them.
 */
package com.prirarix.whistle.common.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.prirarix.whistle.common.utils.AppLogger;

import java.lang.ref.WeakReference;

/**
 * 用子类提供的遮罩将ImageView的图片裁剪为指定形状
 *
 */

public abstract class BaseImageView extends AppCompatImageView {
	private static final String TAG = BaseImageView.class.getSimpleName();
	/**
	 * DST_IN keeps the drawable's pixels scaled by the mask's alpha, so transparent mask areas
	 * become transparent.
	 */
	private static final Xfermode maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	protected Context context;

	/**
	 * Weak, so the GC may reclaim the bitmap; onDraw rebuilds it when get() returns null.
	 */
	private WeakReference<Bitmap> cachedBitmap;
	private Bitmap cachedMask;

	private Paint paint;

	public BaseImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}

	public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context);
	}

	private void initPaint(Context context) {
		this.context = context;
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		invalidate();
	}

	@Override
	public void invalidate() {
		// Every invalidate, including size changes, forces a rebuild. The recycled mask stays
		// referenced, and onDraw checks isRecycled before using it.
		cachedBitmap = null;
		if (cachedMask != null) {
			cachedMask.recycle();
		}
		super.invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode()) {
			super.onDraw(canvas);
			return;
		}
		// The matching restoreToCount sits in finally, so the save count is balanced after the
		// early return and after exceptions.
		int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
				| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		try {
			Bitmap bitmap = cachedBitmap != null ? cachedBitmap.get() : null;
			if (bitmap == null || bitmap.isRecycled()) {
				Drawable drawable = getDrawable();
				if (drawable != null) {
					// A zero width or height makes createBitmap throw; the catch below logs it and
					// nothing is drawn.
					bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
					Canvas mCanvas = new Canvas(bitmap);
					drawable.setBounds(0, 0, getWidth(), getHeight());
					drawable.draw(mCanvas);

					if (cachedMask == null || cachedMask.isRecycled()) {
						cachedMask = createMask();
					}
					// reset also clears the ANTI_ALIAS_FLAG set in initPaint.
					paint.reset();
					paint.setFilterBitmap(false);
					paint.setXfermode(maskXfermode);
					mCanvas.drawBitmap(cachedMask, 0f, 0f, paint);

					cachedBitmap = new WeakReference<Bitmap>(bitmap);
				}
			}

			if (bitmap == null) {
				return;
			}

			// The mask mode is cleared so the finished bitmap composites normally onto the canvas.
			paint.setXfermode(null);
			canvas.drawBitmap(bitmap, 0f, 0f, paint);
		} catch (Exception e) {
			// On any failure, a GC is requested, the error is logged, and the frame draws nothing.
			System.gc();
			AppLogger.error(TAG, String.format("Failed to draw, Id :: %s. Error occurred :: %s", this.getId(), e.toString()));
		} finally {
			canvas.restoreToCount(sc);
		}
	}

	/**
	 * Called from onDraw whenever no live mask is cached. It is drawn at (0,0) without scaling, so
	 * pixels outside its bounds are not masked.
	 */
	public abstract Bitmap createMask();
}
