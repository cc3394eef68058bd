/*
 * Draws a crop frame of a fixed pixel size centred in the view, masking everything around it and
 * outlining the frame. getCroppedBitmap moves that frame from this view's screen position into the
 * ImageViewTouch's coordinates, then through the inverse of its image matrix into bitmap pixels,
 * and cuts that region out of the shown bitmap. The image view must be holding a BitmapDrawable
 * when a crop is taken.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * Overlay that dims everything outside a frame centred in it and cuts the part of the image under
 * the frame out of the image view below.
 */
public class CropView extends View {

    private final ImageViewTouch imageView;
    private final int frameWidth;
    private final int frameHeight;
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropView(ImageViewTouch imageView, Context context, int frameWidth, int frameHeight) {
        super(context);
        this.imageView = imageView;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        maskPaint.setColor(0x99000000);
        framePaint.setColor(0xffffffff);
        framePaint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp, converted to pixels with the display density.
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The frame is recomputed from the current size on every call, so it follows layout changes.
     * For example, a 1080 by 1920 view with a 600 by 600 frame gives left 240 and top 660.
     */
    private RectF frameRect() {
        float left = (getWidth() - frameWidth) / 2f;
        float top = (getHeight() - frameHeight) / 2f;
        return new RectF(left, top, left + frameWidth, top + frameHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF frame = frameRect();
        // Four bands (above, below, left and right of the frame) cover everything outside it
        // without overlapping, so the mask is one even shade.
        canvas.drawRect(0, 0, getWidth(), frame.top, maskPaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, maskPaint);
        canvas.drawRect(frame, framePaint);
    }

    /**
     * The part of the shown bitmap under the frame, at the bitmap's own resolution.
     */
    public Bitmap getCroppedBitmap() {
        int[] cropLocation = new int[2];
        int[] imageLocation = new int[2];
        getLocationOnScreen(cropLocation);
        imageView.getLocationOnScreen(imageLocation);
        RectF frame = frameRect();
        // Shifting by the difference in screen positions moves the frame from this view's
        // coordinates into the image view's.
        frame.offset(cropLocation[0] - imageLocation[0], cropLocation[1] - imageLocation[1]);
        Matrix inverse = new Matrix();
        // The image matrix maps bitmap pixels to view coordinates; its inverse maps the frame back
        // to bitmap pixels, which undoes the current zoom and pan.
        imageView.getImageMatrix().invert(inverse);
        inverse.mapRect(frame);
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        Rect source = new Rect();
        frame.round(source);
        // intersect clips the source rectangle to the bitmap's bounds; when the frame does not
        // overlap the bitmap at all, the whole bitmap is returned.
        if (!source.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, source.left, source.top, source.width(), source.height());
    }
}
