/*
 * Shows a user's avatar in full screen, taking the user from the "user_info" intent extra and
 * closing at once if that extra is missing or not a UserBean. onCreate picks the image source: a
 * cached bitmap shown at once and then replaced by a screen-sized load, a fresh load into the
 * view, or a generated placeholder when there is no usable URL or loading fails. onResume plays a
 * one-time grow-and-fade-in from a small square to the full screen size, and a tap plays the
 * reverse before finishing. The screen size stored in onCreate drives the target size of both
 * animations and of the reload.
 */
package com.prirarix.whistle.module.preview.view;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.prirarix.baselib.view.BaseActivity;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.List;

public class HeadPreviewActivity extends BaseActivity {

    /**
     * Its layout params are resized on every animation frame, so the layout must allow explicit
     * width and height.
     */
    ImageView headImageView;
    private View rootView;
    private UserBean user;

    /**
     * Read once in onCreate, before either animation can run.
     */
    private Point screenSize;
    private String headUrl;

    /**
     * Keeps the enter animation from replaying when the activity resumes again, for example after
     * returning from the background.
     */
    private boolean hasPlayedEnterAnimation = false;

    @Override
    protected void setStatusBar() {
    }

    @Override
    protected void showEnterAnimation() {
        // Turns off the system window transition so that only this screen's own scale-and-fade
        // animation is seen.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void showExitAnimation() {
        // Turns off the system window transition so that only the tap animation is seen.
        overridePendingTransition(0, 0);
    }

    @Override
    protected boolean isFullScreenEnable() {
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_head_preview);
        Serializable serializableExtra = getIntent().getSerializableExtra("user_info");
        // Finishing and returning early leaves every field null, so nothing below may run without
        // a valid user.
        if (serializableExtra == null || !(serializableExtra instanceof UserBean)) {
            finish();
            return;
        }
        this.screenSize = DisplayUtils.getScreenSize(this);
        this.user = (UserBean) serializableExtra;
        this.rootView = findViewById(R.id.rl_root_view);
        this.headImageView = (ImageView) findViewById(R.id.tiv_head_preview);
        this.headUrl = this.user.getHead();
        // A head value of the literal text "null", in any case, counts as no URL, as does an empty
        // or null one.
        if (TextUtils.isEmpty(this.headUrl) || "null".equalsIgnoreCase(this.headUrl)) {
            drawDefaultHead();
        } else {
            Bitmap bitmap = null;
            // Any bitmap already in the image loader's memory cache for this URI is shown at once,
            // so the preview does not start blank.
            List<Bitmap> cachedBitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(this.user.getHead(), ImageLoader.getInstance().getMemoryCache());
            if (!ListUtils.isEmpty(cachedBitmaps)) {
                bitmap = cachedBitmaps.get(0);
            }
            if (bitmap == null) {
                // With no cached copy, the loader fills the view directly, and only a failure
                // switches to the generated placeholder.
                ImageLoader.getInstance().displayImage(this.headUrl, this.headImageView, ImageLoaderUtils.headOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        drawDefaultHead();
                    }
                });
            } else {
                // Show the cached thumbnail first, then load a screen-sized version
                this.headImageView.setImageBitmap(bitmap);
                // The target size is the screen size, so the small cached bitmap is swapped for a
                // sharper one when this load completes; a null result keeps the cached one.
                ImageLoader.getInstance().loadImage(this.headUrl, new ImageSize(this.screenSize.x, this.screenSize.y), ImageLoaderUtils.headOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (loadedImage != null) {
                            headImageView.setImageBitmap(loadedImage);
                        }
                    }
                });
            }
        }
        this.headImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Runs the enter animation backwards, from 1 to 0: at 0.5 on a 1080x1920 screen
                // the view is 540x960 and the background alpha is 127.
                final ColorDrawable colorDrawable = new ColorDrawable(-16777216);
                ValueAnimator animator = ValueAnimator.ofFloat(new float[]{1.0f, 0.0f});
                animator.setDuration(200);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                        Float animatedValue = (Float) valueAnimator.getAnimatedValue();
                        colorDrawable.setAlpha((int) (animatedValue.floatValue() * 255.0f));
                        HeadPreviewActivity.this.rootView.setBackgroundDrawable(colorDrawable);
                        HeadPreviewActivity.this.headImageView.getLayoutParams().width = (int) (((float) HeadPreviewActivity.this.screenSize.x) * animatedValue.floatValue());
                        HeadPreviewActivity.this.headImageView.getLayoutParams().height = (int) (animatedValue.floatValue() * ((float) HeadPreviewActivity.this.screenSize.y));
                        HeadPreviewActivity.this.headImageView.requestLayout();
                    }
                });
                animator.start();
                // The delay matches the 200 ms animation, so the activity closes only once the
                // view has shrunk to nothing.
                HeadPreviewActivity.this.baseApp.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        HeadPreviewActivity.this.finish();
                    }
                }, 200);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!this.hasPlayedEnterAnimation) {
            // Starts from a 56 dp square so the avatar appears to grow out of a small thumbnail.
            int startSize = DisplayUtils.dpToPx(56.0f, this);
            this.headImageView.getLayoutParams().width = startSize;
            this.headImageView.getLayoutParams().height = startSize;
            final ColorDrawable colorDrawable = new ColorDrawable(-16777216);
            // Each frame scales the view from 0 to the full screen size and fades the background
            // alpha from 0 to 255. The 56 dp start size is overwritten by the first frame.
            ValueAnimator animator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
            animator.setDuration(300);
            animator.setInterpolator(new DecelerateInterpolator());
            ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    Float animatedValue = (Float) valueAnimator.getAnimatedValue();
                    colorDrawable.setAlpha((int) (animatedValue.floatValue() * 255.0f));
                    HeadPreviewActivity.this.rootView.setBackgroundDrawable(colorDrawable);
                    HeadPreviewActivity.this.headImageView.getLayoutParams().width = (int) (((float) HeadPreviewActivity.this.screenSize.x) * animatedValue.floatValue());
                    HeadPreviewActivity.this.headImageView.getLayoutParams().height = (int) (animatedValue.floatValue() * ((float) HeadPreviewActivity.this.screenSize.y));
                    HeadPreviewActivity.this.headImageView.requestLayout();
                }
            };
            animator.addUpdateListener(updateListener);
            animator.start();
            this.hasPlayedEnterAnimation = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Also called from the loader's failure callback, so it may run after onCreate has returned;
     * user is set by then.
     */
    final void drawDefaultHead() {
        String sex;
        // An empty or null sex falls back to "boy", and only an exact "girl" picks the other
        // background color.
        if (TextUtils.isEmpty(this.user.getSex())) {
            sex = "boy";
        } else {
            sex = this.user.getSex();
        }
        int textSize = DisplayUtils.dpToPx(80.0f, this);
        int bgColor = "girl".equals(sex) ? -887912 : -12670496;
        Rect rect = new Rect();
        // The placeholder is a square whose side is the screen width, so it fills the width of the
        // full-screen view.
        rect.right = DisplayUtils.getScreenSize(this).x;
        rect.bottom = rect.right;
        Bitmap bitmap = Bitmap.createBitmap(rect.right, rect.right, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(1);
        paint.setColor(bgColor);
        paint.setAntiAlias(true);
        canvas.drawRect(rect, paint);
        canvas.save();
        canvas.restore();
        Paint textPaint = new Paint(1);
        textPaint.setColor(getResources().getColor(R.color.WhiteColor));
        textPaint.setTextSize((float) textSize);
        textPaint.setAntiAlias(true);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Centers the text box vertically. For a 1080 px square with font top -200 and bottom 50:
        // (1080 - 50 - 200) / 2 = 415, then 415 + 200 = 615 is the baseline. The glyphs then span
        // 415 to 665, centered on 540.
        int baseline = (int) (rect.top + (rect.bottom - rect.top - fontMetrics.bottom + fontMetrics.top) / 2.0f - fontMetrics.top);
        // With CENTER alignment the x passed to drawText is the text's midpoint, so rect.centerX()
        // centers it horizontally.
        textPaint.setTextAlign(Paint.Align.CENTER);
        String name = this.user.getName() == null ? "" : this.user.getName();
        // Only the last two characters of the name are drawn; shorter names, including an empty
        // one, are drawn whole.
        if (name.length() >= 2) {
            name = name.substring(name.length() - 2);
        }
        canvas.drawText(name, (float) rect.centerX(), (float) baseline, textPaint);
        canvas.save();
        this.headImageView.setImageBitmap(bitmap);
    }
}
