package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;

import com.prirarix.whistle.common.utils.ZoomHelper;

/**
 * ImageView whose bitmap is fitted to the view and can then be zoomed and panned by the screen
 * that owns it. The image is kept inside, or over, a bound box centred in the view: the crop
 * square when cropping, the view itself otherwise.
 */
public class ImageViewTouch extends AppCompatImageView {

    /** With a zoom helper set, zooms are held to its limits around baseScale. */
    public ZoomHelper zoomHelper;
    /** The zoom the image starts at. */
    public float baseScale = 1.0f;

    /** Fits the bitmap in the view. */
    private final Matrix baseMatrix = new Matrix();
    /** The zoom and pan on top of the fit. */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];
    private int bitmapWidth;
    private int bitmapHeight;
    private int boundWidth;
    private int boundHeight;

    public ImageViewTouch(Context context) {
        super(context);
        // The MATRIX scale type is needed for setImageMatrix to place the image.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Takes the bitmap as the image the zoom applies to: the zoom is reset and the bitmap fitted
     * in the view.
     */
    public void bindBitmap(Bitmap bitmap) {
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        zoomMatrix.reset();
        fitBitmap();
    }

    public void setBoundSize(int width, int height) {
        boundWidth = width;
        boundHeight = height;
    }

    /** The zoom on top of the fit, 1 when not zoomed. */
    public float getScale() {
        zoomMatrix.getValues(values);
        // Only the x scale is read, because zooms are uniform and x equals y.
        return values[Matrix.MSCALE_X];
    }

    public void zoomTo(float scale) {
        zoomAround(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /** Zooms to scale, keeping the point x, y of the view where it is. */
    public void zoomAround(float scale, float x, float y) {
        if (zoomHelper != null) {
            scale = zoomHelper.clamp(scale, baseScale);
        }
        // postScale multiplies the current zoom, so the ratio is applied. Going from 1.5 to 3
        // gives a delta of 2.
        float delta = scale / getScale();
        zoomMatrix.postScale(delta, delta, x, y);
        center(true, true);
    }

    /** Doubles the zoom around the point x, y. */
    public void zoomInAt(float x, float y) {
        zoomAround(getScale() * 2.0f, x, y);
    }

    public void panBy(float dx, float dy) {
        zoomMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    /**
     * Moves the image back so it covers the bound box along each side it is larger than the box,
     * and stays inside the box along a side it is smaller; such a side is centred when its flag is
     * set.
     */
    public void center(boolean horizontal, boolean vertical) {
        RectF rect = new RectF(0, 0, bitmapWidth, bitmapHeight);
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(zoomMatrix);
        displayMatrix.mapRect(rect);
        // A bound of 0 means no bound, and a bound larger than the view is cut to the view. A
        // 1080x1920 view with a 1080x1080 bound puts the box top at 420.
        float boxWidth = boundWidth > 0 ? Math.min(boundWidth, getWidth()) : getWidth();
        float boxHeight = boundHeight > 0 ? Math.min(boundHeight, getHeight()) : getHeight();
        float boxLeft = (getWidth() - boxWidth) / 2f;
        float boxTop = (getHeight() - boxHeight) / 2f;
        float dx = shift(rect.left, rect.right, boxLeft, boxLeft + boxWidth, horizontal);
        float dy = shift(rect.top, rect.bottom, boxTop, boxTop + boxHeight, vertical);
        zoomMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    private static float shift(float start, float end, float boxStart, float boxEnd, boolean centre) {
        // A side at least as large as the box is moved to leave no gap: starting at 10 in a box
        // from 0 gives a move of -10. A smaller side, when centred in a box from 0 to 1000, moves
        // from 100..500 by (1000-600)/2 = 200 to 300..700.
        if (end - start >= boxEnd - boxStart) {
            if (start > boxStart) {
                return boxStart - start;
            }
            return end < boxEnd ? boxEnd - end : 0;
        }
        if (centre) {
            return (boxStart + boxEnd - start - end) / 2f;
        }
        if (start < boxStart) {
            return boxStart - start;
        }
        return end > boxEnd ? boxEnd - end : 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit is redone for the new size while zoomMatrix is kept, so the zoom on top survives
        // a resize.
        fitBitmap();
    }

    private void fitBitmap() {
        // There is nothing to fit before a bitmap is bound or the view has a width.
        if (bitmapWidth == 0 || getWidth() == 0) {
            return;
        }
        baseMatrix.setRectToRect(new RectF(0, 0, bitmapWidth, bitmapHeight),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    private void applyMatrix() {
        // The fit is applied first and the zoom after it, so zoom and pan work in view
        // coordinates.
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(zoomMatrix);
        setImageMatrix(displayMatrix);
    }
}
