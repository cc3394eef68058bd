/*
 * Shows one image full screen so the user can pinch, drag and double-tap it, then either crops it
 * to a square and returns the saved file, or, in preview mode, offers to save it to the gallery.
 * onCreate wires the views, picks the mode from the intent and posts decoding to the application's
 * work handler. Once a bitmap is decoded, the view setup is posted back to the main handler, which
 * adds a CropView in every mode except 2011 and calls showImage. showImage fits the image after
 * the first layout pass and only then attaches the button listeners. Touches on the root layout
 * feed a GestureDetector whose listener drives the ImageViewTouch, and the bitmap is recycled on
 * back, on destroy or on a preview tap.
 */
package com.prirarix.whistle.module.preview.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.manager.IMSettingManager;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.BitmapUtils;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.ZoomHelper;
import com.prirarix.whistle.common.widget.CropView;
import com.prirarix.whistle.common.widget.ImageSwitcherTouch;
import com.prirarix.whistle.common.widget.ImageViewTouch;

import java.io.File;
import java.util.UUID;

/**
 * The obtainType codes decide the flow: 2011 previews without a crop frame, 2012 and 2013 only
 * change the left button's label, and 2016 crops like the others but changes the suffix of the
 * saved file's name.
 */
public class HeadPhotoActivity extends IphoneTitleBarActivity implements
        View.OnClickListener, View.OnTouchListener {
    private ImageSwitcherTouch imageSwitcher;
    private TextView leftButton;
    private TextView rightButton;
    private TextView saveButton;
    private View dockView;
    RelativeLayout rootLayout;
    private int screenHeight;
    private GestureDetector gestureDetector;
    CropView cropView;
    /**
     * Width of the window's default display; showImage subtracts dockMargin from it to get the
     * side of the square the image is fitted to.
     */
    int screenWidth;
    private Bitmap bitmap;
    /**选择的方式*/
    int obtainType;//2011:预览图片表示 2012:相册 2013:照相机
    /**
     * Boxed flag read by onTouch; it is cleared after a crop is saved, so later touches no longer
     * reach the gesture detector.
     */
    private Boolean touchEnabled;
    private String resultPath;
    private View toolBarArea;
    /**
     * Pixels taken off the screen width for the crop square, so a 1080 px wide screen gives a 1020
     * px square; preview mode sets it to 0 so the full width is used.
     */
    int dockMargin  =  60;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        touchEnabled = true;
        setContentView(R.layout.activity_head_photo_layout);
        getIphoneTitleView().setVisibility(View.GONE);
        rootLayout = (RelativeLayout) findViewById(R.id.photo_preview_root);
        progressBar = (ProgressBar) findViewById(R.id.photo_preview_pb);
        progressBar.setVisibility(View.VISIBLE);
        dockView = findViewById(R.id.photo_preview_dock);
        leftButton = (TextView) findViewById(R.id.btn_photo_preview_left);
        rightButton = (TextView) findViewById(R.id.btn_photo_preview_right);
        saveButton = (TextView) findViewById(R.id.btn_photo_save);
        toolBarArea = findViewById(R.id.tool_btn_area);

        int themeIndex = ((WhistleApplication)getApplication()).imSettingManager.themeIndex;
        IMSettingManager.ThemeSelect themeSelect = IMSettingManager.ThemeSelect.createByIndex(themeIndex);
        dockView.setBackgroundResource(themeSelect.themeSrcId);

        // the pickers hand their source by name, a caller of another mode its number
        obtainType  = getIntent().getIntExtra("OBTAINTYPE", "camera".equals(getIntent().getStringExtra("OBTAINTYPE")) ? 2013 : 2012);
        if(obtainType == 2013){
            leftButton.setText("重拍");
        }else if(obtainType == 2012){
            leftButton.setText("重选");
        }
        if(obtainType == 2011){
            saveButton.setVisibility(View.VISIBLE);
            toolBarArea.setVisibility(View.GONE);
        }

        imageSwitcher = (ImageSwitcherTouch) findViewById(R.id.photo_preview_imageswitchertouch);
        imageView = new ImageViewTouch(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        imageSwitcher.addView(imageView, 0, params);

        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageSwitcher.getLayoutParams();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        layoutParams.width = displayMetrics.widthPixels;
        // Leaves 69 dp at the bottom, converted with the density: at density 3.0, a 2340 px tall
        // screen gives 2340 - 207 = 2133 px.
        layoutParams.height = (int) (displayMetrics.heightPixels - 69 * displayMetrics.density);
        imageSwitcher.setLayoutParams(layoutParams);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        rootLayout.setOnTouchListener(this);
        // rightView comes from the title-bar base class; it is enabled only once a bitmap has
        // loaded in a cropping mode.
        rightView.setEnabled(false);
        gestureDetector = new GestureDetector(this, new GestureListener(), null, false);
        // Decoding runs on the application's work handler so large files don't block the UI
        // thread, and the view setup is posted back to the main handler. Only OutOfMemoryError is
        // caught here, and it ends the screen with RESULT_CANCELED.
        this.application.getWorkHandler().post(new Runnable() {

            @Override
            public void run() {
                try {
                    Intent intent = getIntent();
                    // These locals shadow the fields; the CropView built below is sized from this
                    // screenWidth, while showImage uses the field.
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int screenWidth = metrics.widthPixels;
                    int screenHeight = metrics.heightPixels;
                    if(obtainType == 2011){
                        dockMargin  =  0;
                        imagePath = intent.getStringExtra("BITMATSRC");
                        // Without a file path, the image may come from a drawable id. A
                        // non-positive id ends the activity, and since bitmap stays null, the
                        // failure branch below also runs.
                        if(TextUtils.isEmpty(imagePath)){
                            int resId = intent.getIntExtra("BITMAP_DRAWABLE_SRC", -1);
                            if (resId>0) {
                                bitmap = BitmapFactory.decodeResource(getResources(), resId);
                            }else{
                                finish();
                            }
                        }else{
                            // Prefers the full-size file: for a path ending in a_small.jpg it
                            // checks a.jpg and decodes that if it exists, otherwise it decodes the
                            // given path. Both target dimensions passed to the decoder are the
                            // screen height.
                            java.io.File file = new File(imagePath.replace("_small", ""));
                            if(file.exists()){
                                imagePath = imagePath.replace("_small", "");
                                Point point = DisplayUtils.getScreenSize(HeadPhotoActivity.this);
                                int targetSize = point.y;
                                bitmap = BitmapUtils.decodeFile(imagePath,
                                        targetSize, targetSize, Bitmap.Config.ARGB_8888);
                            }else{
                                Point point = DisplayUtils.getScreenSize(HeadPhotoActivity.this);
                                int targetSize = point.y;
                                bitmap = BitmapUtils.decodeFile(imagePath,
                                        targetSize, targetSize, Bitmap.Config.ARGB_8888);
                            }
                        }
                    }else{
                        imagePath = intent.getStringExtra("BITMATSRC");
                        Point point = DisplayUtils.getScreenSize(HeadPhotoActivity.this);
                        int targetSize = point.y;
                        bitmap = BitmapUtils.decodeFile(imagePath,
                                targetSize, targetSize, Bitmap.Config.ARGB_8888);
                    }
                    // Whatever left bitmap null, the user sees a load failure message and the
                    // caller gets RESULT_CANCELED.
                    if (bitmap == null) {
                        getApplicationContext();
                        String message = getString(R.string.load_pic_falied);
                        int duration = Toast.LENGTH_SHORT;
                        ToastUtils.makeText(message, duration).show();
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    } else {
                        application.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Every mode except 2011 crops: the CropView is a square of
                                // screenWidth - dockMargin pixels, placed above the dock and
                                // inserted at child index 1 of rootLayout.
                                if(obtainType != 2011){
                                    rightView.setEnabled(true);
                                    // 裁切框位于底部工具栏之上
                                    RelativeLayout.LayoutParams cropParams = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    cropParams.addRule(RelativeLayout.ABOVE, R.id.photo_preview_dock);
                                    cropView = new CropView(imageView, HeadPhotoActivity.this,
                                            screenWidth - dockMargin, screenWidth - dockMargin);
                                    rootLayout.addView(cropView, 1, cropParams);
                                    showImage(true);
                                }else{
                                    // imagePath already lost its _small part if the full file
                                    // existed, so this branch is taken only when the full file was
                                    // missing and the small one exists. In that case the image is
                                    // bound to the bitmap's own size and kept at scale 1.
                                    File file = new File(imagePath);
                                    String fileName = file.getName();
                                    if (file.exists() && fileName.contains("_small")) {
                                        //单独的头像没有裁切框，只有图片
                                        dockMargin  =  0;
                                        showImage(false);
                                        String name = fileName.replace("_small", "");
                                    } else {
                                        showImage(true);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }

                            }
                        });
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    ToastUtils.makeText(HeadPhotoActivity.this.getApplicationContext(), R.string.img_load_failed,
                            Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }

        });
    }

    final void showImage(final boolean isCircle) {
        // size is the side of the square the image is fitted to; the local screenHeight shadows
        // the field and just makes the bound a square.
        final int size = screenWidth - dockMargin;
        int screenHeight = size;

        imageView.setImageBitmap(bitmap);
        imageView.bindBitmap(bitmap);
        imageView.zoomHelper = new ZoomHelper();


        if(isCircle){
            imageView.setBoundSize(size, screenHeight);
        }else{

            imageView.setBoundSize(bitmap.getWidth(), bitmap.getHeight());
        }

        // The image matrix is only meaningful after layout, so the fitting scale is computed in
        // the first global layout callback, and the listener then removes itself so it runs once.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Matrix matrix = imageView.getImageMatrix();
                float[] values = new float[9];
                matrix.getValues(values);
                float scale = 1.0f;
                int imgH = bitmap.getHeight();
                int imgW = bitmap.getWidth();
                float ratio = ((float) imgW / (float) imgH);
                // hReference and vReference are the width and height the image would have if its
                // shorter side equalled size. With size 1020, a 2000x1000 bitmap has ratio 2,
                // hReference 2040 and vReference 1020; a 1000x2000 bitmap gives 1020 and 2040.
                float hReference;
                if (ratio > 1.0) {
                    hReference = (float) size * ratio;
                } else {
                    hReference = (float) size;
                }
                float vReference;
                if (ratio > 1.0) {
                    vReference = (float) size;
                } else {
                    vReference = ((float) size / ratio);
                }
                // Without the crop frame, both branches keep the scale at 1.
                if(!isCircle){
                    if (bitmap.getWidth() < hReference) {// 如果图片长度或者宽度小于选择框的话
                        scale = 1.0f;
                    } else {
                        scale = 1.0f;
                    }
                } else {
                    int instrinsicWidth = imageView.getDrawable()
                            .getIntrinsicWidth();
                    int instrinsicHeight = imageView.getDrawable()
                            .getIntrinsicHeight();
                    // The displayed size is the intrinsic size times the matrix scale, and the
                    // reference is divided by the shorter displayed side. If the 2000x1000 bitmap
                    // shows at 1080x540, scale = 1020 / 540 ≈ 1.89.
                    float width = instrinsicWidth * values[Matrix.MSCALE_X];
                    float height = instrinsicHeight * values[Matrix.MSCALE_Y];
                    AppLogger.debug("mq111", "instrinsicWidth:"+width + "   instrinsicHeight:"+height);
                    AppLogger.debug("mq111", "View   width:"+imageView.getWidth() + "   height:"+imageView.getHeight());
                    if(width > height){
                        scale = vReference / height;
                    }else{
                        scale = hReference / width;
                    }
                }
                // The result is stored as baseScale and applied through zoomTo.
                imageView.baseScale = scale;
                imageView.zoomTo(scale);

                // API levels below 16 only have the older name, removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT < 16) {
                    imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Button listeners are attached only here, so the buttons do nothing until an image is
        // shown.
        progressBar.setVisibility(View.GONE);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // The left button, labelled retake or reselect, returns result code 100 rather than
        // RESULT_OK or RESULT_CANCELED.
        if (id == R.id.btn_photo_preview_left) {
            setResult(100);
            finish();
        }else if (id == R.id.btn_photo_preview_right) {
            Bitmap cropViewBitmap = cropView.getCroppedBitmap();
            imageView.setEnabled(false);
            String suffixName = "jpg";
            String imageName ="_";
            // Splits the source name: /sd/pic/IMG_1.png gives suffix png and name IMG_1. With no
            // dot, the whole last path segment is the name and the suffix stays jpg.
            if(imagePath.lastIndexOf(".") != -1){
                int suffixIndex = imagePath.lastIndexOf(".");
                suffixName = imagePath.substring(suffixIndex + 1);
                int imageNameIndex = imagePath.lastIndexOf("/");
                imageName = imagePath.substring(imageNameIndex + 1, suffixIndex);

            }else{
                int imageNameIndex = imagePath.lastIndexOf("/");
                imageName = imagePath.substring(imageNameIndex + 1);
            }
            // Mode 2016 names the copy with _back and the other modes with _header. Both append
            // the current milliseconds, as in IMG_1 + millis + _header.png, so repeated crops of
            // one source get different files. Only this branch creates the images folder if it is
            // missing.
            if(obtainType == 2016){
                File file = new File(WhistleUtils.getImagesPath());
                if(!file.exists()){
                    file.mkdirs();
                }
                resultPath = WhistleUtils.getImagesPath() + File.separator + imageName + System.currentTimeMillis() + "_back." + suffixName;
            }else{
                resultPath = WhistleUtils.getImagesPath()
                        + File.separator + imageName + System.currentTimeMillis() + "_header." + suffixName;
            }
            BitmapUtils.saveBitmap(cropViewBitmap, resultPath);
            // Scanning registers the new file with the media store.
            MediaScannerConnection.scanFile(this, new String[] { resultPath }, null, null);
            String str = resultPath;

            application.appStateManagerRef.notifyChanged();
            // Clearing touchEnabled stops gestures while the activity finishes. The saved path
            // goes back in the same BITMATSRC extra the caller used to pass the source.
            touchEnabled = false;
            Intent intent = new Intent();
            intent.putExtra("BITMATSRC", str);
            setResult(Activity.RESULT_OK, intent);
            progressBar.setVisibility(View.GONE);
            finish();
        }else if (id == R.id.btn_photo_save) {
            // Saves the whole decoded bitmap, not a crop, under a random UUID name.
            WhistleUtils.saveBitmapToCamera(this, bitmap, UUID.randomUUID().toString());
            finish();
        }
    }

    @Override
    public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
        if (touchEnabled) {
            gestureDetector.onTouchEvent(paramMotionEvent);
        }
        return true;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private Boolean zoomEnabled = true;
        /**
         * initialScale is the zoom at finger-down; pinch ratios multiply it, so each gesture
         * scales from where the previous one left off.
         */
        private float initialScale;
        private float prevSpan;
        private float lastScale;

        private GestureListener() {}

        @Override
        public final boolean onDown(MotionEvent paramMotionEvent) {
            // Resetting these for each gesture means the first two-finger move only records a
            // span.
            prevSpan = 0.0f;
            lastScale = 0.0f;
            initialScale = imageView.getScale();
            return true;
        }

        @Override
        public final boolean onScroll(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2,
                                      float paramFloat1, float paramFloat2) {
            int pointerCount = paramMotionEvent2.getPointerCount();

            // Pinch: span is the distance between the two fingers, divided by the first span
            // recorded. For example, 200 px then 260 px gives 1.3, and with initialScale 1.5 the
            // zoom becomes 1.95. A ratio that differs by 0.05 or less from the last applied one is
            // ignored. Since getX(1) + dx equals getX(0), the zoom centres on the first pointer.
            if (pointerCount == 2) {// 两个手指
                float dx = paramMotionEvent2.getX(0) - paramMotionEvent2.getX(1);
                float dy = paramMotionEvent2.getY(0) - paramMotionEvent2.getY(1);
                float span = (float) Math.sqrt(dx * dx + dy * dy);
                if (prevSpan == 0) {
                    prevSpan = span;
                } else {
                    float currentScale = span / prevSpan;
                    if (Math.abs(lastScale - currentScale) > 0.05) {
                        lastScale = currentScale;
                        imageView.zoomAround(currentScale*initialScale, paramMotionEvent2.getX(1) + dx, paramMotionEvent2.getY(1) + dy);
                    }
                }
            } else if (pointerCount == 1) {// 单指拖动
                // Scroll distances are the old position minus the new one, so they are negated to
                // move the image with the finger; center(false, false) then runs after each pan.
                imageView.panBy(-paramFloat1, -paramFloat2);
                imageView.center(false, false);
            }
            return false;
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent paramMotionEvent) {
            return true;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent paramMotionEvent) {
            // A confirmed tap is never the first tap of a double tap, so in preview mode a single
            // tap closes the screen while a double tap still zooms.
            if(obtainType == 2011){
                releaseBitmap();
                finish();
            }
            return true;
        }

        @Override
        public final boolean onDoubleTap(MotionEvent paramMotionEvent) {
            // Past 2x, the image snaps back to scale 1; otherwise it zooms in at the tap point.
            if (imageView.getScale() > 2.0F) {
                imageView.zoomTo(1.0F);
            } else {
                imageView.zoomInAt(paramMotionEvent.getX(), paramMotionEvent.getY());
            }
            return true;
        }

        @Override
        public final boolean onFling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2,
                                     float paramFloat1, float paramFloat2) {
            return super.onFling(paramMotionEvent1, paramMotionEvent2, paramFloat1, paramFloat2);
        }
    }
    /**
     * Clears the switcher's current view before recycling the bitmap so that view no longer holds
     * it. Exceptions, such as those from a null bitmap, are caught and printed; this can run more
     * than once, from a tap, from back and from destroy.
     */
    private void releaseBitmap(){
        try {
            ((ImageViewTouch)imageSwitcher.getCurrentView()).setImageBitmap(null);
            bitmap.recycle();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onBackPressed() {
        releaseBitmap();
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        releaseBitmap();
        super.onDestroy();
    }

    /**
     * Created in onCreate, added to the switcher at index 0 and passed to the CropView
     * constructor.
     */
    ImageViewTouch imageView;
    /** 缓存图片的路径 */
    String imagePath;
    ProgressBar progressBar;

}
