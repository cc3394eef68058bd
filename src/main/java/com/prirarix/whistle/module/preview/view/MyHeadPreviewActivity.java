/*
 * Shows the current user's head image at screen width, lets the user replace it, and animates the
 * image between the tapped thumbnail and the enlarged view. onCreate wires the views and chooses
 * the image source: a memory-cached bitmap, an ImageLoader download, or a placeholder drawn by
 * showDefaultHead. It also installs the click handlers. Changing the photo runs a chain of
 * callbacks: the source dialog, then HeadPhotoActivity with the chosen path, then on an OK result
 * an upload through FileUploadTask, whose listener updates the cached user, redisplays the local
 * file and broadcasts the change. finish is routed through animatePreview(false), and only the end
 * of that exit animation calls the real finish.
 */
package com.prirarix.whistle.module.preview.view;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.view.IPresenter;
import com.prirarix.baselib.view.IView;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.LocalImageInfo;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.FileUploadTask;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.ServerUrls;
import com.prirarix.whistle.common.manager.MediaPickerManager;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * @function 我的头像点击后显示的activity，可以修改头像和放大显示头像
 */
public class MyHeadPreviewActivity extends IphoneTitleBarActivity<IView, IPresenter<IView>> {

    /**
     * Set in onCreate to a square of headSize by headSize, so the panel is as wide as the screen.
     */
    LinearLayout headPanel;

    /**
     * Package-visible so that MyHeadPreviewActivity$2 can set its bitmap. animatePreview rewrites
     * its layout width and height on every animation frame.
     */
    ImageView headImage;

    /**
     * Faded in and out by animatePreview with the same alpha as cancelButton.
     */
    View changePanel;

    /**
     * Made visible when the source dialog opens. It is hidden again on each path that ends the
     * pick in the shown callbacks: no selection, a non-OK result, or an OK result.
     */
    View maskLayer;

    View cancelButton;

    View changePhotoButton;

    /**
     * Read once in onCreate. showDefaultHead reads its sex and name, so it must be set before that
     * method runs.
     */
    private UserBean user;

    /**
     * The head URL as it was when onCreate ran. The upload listener's disk-cache save uses this
     * value as its key.
     */
    private String headUrl;

    /**
     * Screen width in pixels. It is the side of the enlarged square image, the width the enter
     * animation grows to, and the width the exit animation shrinks from.
     */
    private int headSize;

    /**
     * Screen point of the tapped thumbnail, read from the click_location extra. When it is null,
     * startY is 0 and the image animates with no vertical offset.
     */
    private Point clickLocation;

    /**
     * Thumbnail width from the view_width extra, or 0 if absent. It is where the enter animation
     * starts and where the exit animation ends.
     */
    private int viewWidth;

    /**
     * True while an animator runs. animatePreview ignores calls until it clears, so repeated
     * finish calls start only one exit animation.
     */
    private boolean animating;

    /**
     * Set when an animation ends, so that onResume (for example after returning from
     * HeadPhotoActivity) does not replay the enter animation.
     */
    private boolean animated;

    /**
     * Package-visible so that MyHeadPreviewActivity$2 can show its toast with it.
     */
    Context context;

    /**
     * Created just before each upload starts and dismissed in the response listener's onFinish. It
     * stays null until the first upload.
     */
    Dialog uploadDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_my_head_preview);
        hideIphoneTitleBar();
        headPanel = (LinearLayout) $(R.id.ll_head_preview_head_panel);
        headImage = (ImageView) $(R.id.iv_head);
        maskLayer = $(R.id.mask_layer);
        cancelButton = $(R.id.btn_cancel);
        changePhotoButton = $(R.id.btn_change_photo);
        changePanel = $(R.id.ll_head_preview_change_panel);
        // application is an inherited field. It must be set before getCurrentUser below, and
        // before animatePreview reads the status bar height through it.
        application = WhistleApplication.getInstance2();
        context = this;
        // Screen width is used as the head size, so the enlarged head is a square spanning the
        // full width.
        headSize = DisplayUtils.getScreenSize(this).x;
        user = application.getCurrentUser();
        // All remaining setup happens only when the current user is not the same object as the
        // default user: the image, the click handlers and the animation extras. Otherwise no
        // listeners are set, clickLocation stays null and viewWidth stays 0.
        if (user != UserBean.getDefaultUser()) {
            headUrl = user.getHead();

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(headSize,
                    headSize);
            headPanel.setLayoutParams(params);
            // An empty head, or the literal text null in any letter case, counts as missing. In
            // that case the placeholder is drawn and no load is attempted.
            if (TextUtils.isEmpty(headUrl) || "null".equalsIgnoreCase(headUrl)) {
                // 网络图片不存在的情况
                showDefaultHead();
            } else {
                // 网络图片不为空的情况
                Bitmap bitmap = null;
                // Looks in ImageLoader's memory cache for bitmaps already decoded for this URI at
                // any size, and takes the first one so it can be shown immediately.
                List<Bitmap> cachedBitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(
                        user.getHead(), ImageLoader.getInstance().getMemoryCache());
                if (!ListUtils.isEmpty(cachedBitmaps))
                    bitmap = cachedBitmaps.get(0);
                // With nothing cached, displayImage loads straight into headImage. Only the
                // failure callback does anything: it replaces the image with the drawn
                // placeholder.
                if (bitmap == null) {
                    ImageLoader.getInstance().displayImage(headUrl, headImage,
                            ImageLoaderUtils.headOptions, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String uri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String uri, View view, FailReason reason) {
                            showDefaultHead();
                        }

                        @Override
                        public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                        }

                        @Override
                        public void onLoadingCancelled(String uri, View view) {
                        }
                    });
                } else {
                    // The cached bitmap is shown at once. A fresh load at headSize square then
                    // replaces it on success. A failure switches to the placeholder even though a
                    // cached image was already showing.
                    headImage.setImageBitmap(bitmap);
                    ImageLoader.getInstance().loadImage(headUrl, new ImageSize(headSize, headSize),
                            ImageLoaderUtils.headOptions, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    showDefaultHead();
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                        Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    headImage.setImageBitmap(loadedImage);
                                }
                            });
                }
            }

            // Opens the source picker through the application's state manager. The flow continues
            // in onAlbumSelected and then in the result listener passed to startActivityForResult.
            changePhotoButton.setOnClickListener(new ContinuousClickListener(500) {
                @Override
                public final void onContinuousClick(View v) {
                    // Dims the screen behind the source dialog until the pick flow ends.
                    maskLayer.setVisibility(View.VISIBLE);
                    // 修改头像
                    WhistleApplication.getInstance2().appStateManagerRef
                            .showSourceDialog(MyHeadPreviewActivity.this, 1, new MediaPickerManager.AlbumSelectCallback() {
                                @Override
                                public void onAlbumSelected(final String obtainType,
                                        ArrayList<LocalImageInfo> selectImageList) {
                                    // Only the first selected image is used. Its path, the obtain
                                    // type and the double 1 under RATIO are passed to
                                    // HeadPhotoActivity.
                                    if (selectImageList != null && !selectImageList.isEmpty()) {
                                        Intent ii = new Intent(MyHeadPreviewActivity.this,
                                                HeadPhotoActivity.class);
                                        ii.putExtra("BITMATSRC",
                                                selectImageList.get(0).getImagePath());
                                        ii.putExtra("OBTAINTYPE", obtainType);
                                        ii.putExtra("RATIO", 1d);
                                        // Request code 10230 is matched again in the listener's
                                        // switch. Any other request code leaves result false.
                                        startActivityForResult(ii, 10230,
                                                new PreferenceManager.OnActivityResultListener() {
                                                    @Override
                                                    public boolean onActivityResult(
                                                            int requestCode, int resultCode,
                                                            Intent Intent) {
                                                        boolean result = false;
                                                        switch (requestCode) {
                                                            case 10230:
                                                                // Only an OK result reads a path. Any other result
                                                                // code just hides the mask.
                                                                if (resultCode == Activity.RESULT_OK)
                                                                {
                                                                    // The path returned under the same BITMATSRC key is
                                                                    // the file that gets uploaded and later shown
                                                                    // locally.
                                                                    final String filePath = Intent
                                                                            .getStringExtra("BITMATSRC");
                                                                    maskLayer
                                                                            .setVisibility(View.GONE);
                                                                    // An empty returned path ends the flow silently: the
                                                                    // mask is already hidden, and no upload or toast
                                                                    // follows.
                                                                    if (!TextUtils
                                                                            .isEmpty(filePath)) {
                                                                        // Without a network no upload starts and no dialog
                                                                        // is shown, only a toast.
                                                                        if (!WhistleUtils
                                                                                .isNetworkAvailable(context)) {
                                                                            // 网络不可用，不传
                                                                            ToastUtils
                                                                                    .makeText(context,
                                                                                            R.string.network_Unavailable,
                                                                                            0)
                                                                                    .show();
                                                                        } else {
                                                                            // 网络可用
                                                                            uploadDialog = WhistleUtils
                                                                                    .showLoadingDialog(
                                                                                            MyHeadPreviewActivity.this,
                                                                                            getString(R.string.uploading),
                                                                                            false);
                                                                            // Follows the same steps as MyHeadPreviewActivity$2,
                                                                            // except the new head URL comes from response.url
                                                                            // and the local path from filePath.
                                                                            final DefaultResponseListener listener = new DefaultResponseListener() {
                                                                                @Override
                                                                                public void onSuccess(
                                                                                        HttpResponse2 response) {
                                                                                    // 重新设置用户头像url地址
                                                                                    Toast
                                                                                            .makeText(
                                                                                                    context,
                                                                                                    R.string.change_head_sucess,
                                                                                                    Toast.LENGTH_LONG)
                                                                                            .show();
                                                                                    UserBean userInCache = application
                                                                                            .getCurrentUser();
                                                                                    // The URL returned by the upload becomes the user's
                                                                                    // head before the updated bean is passed to
                                                                                    // updateUserInfo.
                                                                                    userInCache
                                                                                            .setHead(response.url);
                                                                                    application
                                                                                            .updateUserInfo(userInCache);
                                                                                    // The local path is wrapped as a file URI so the
                                                                                    // loader reads the picked image from disk instead of
                                                                                    // downloading it from the new URL.
                                                                                    ImageLoaderUtils
                                                                                            .displayImage(headImage,
                                                                                                    ImageDownloader.Scheme.FILE
                                                                                                            .wrap(filePath),
                                                                                                    ImageLoaderUtils.localHeadOptions,
                                                                                                    new ImageLoadingListener() {
                                                                                                        @Override
                                                                                                        public void onLoadingStarted(
                                                                                                                String imageUri,
                                                                                                                View view) {

                                                                                                        }

                                                                                                        @Override
                                                                                                        public void onLoadingFailed(
                                                                                                                String imageUri,
                                                                                                                View view,
                                                                                                                FailReason failReason) {

                                                                                                        }

                                                                                                        @Override
                                                                                                        public void onLoadingComplete(
                                                                                                                String imageUri,
                                                                                                                View view,
                                                                                                                Bitmap loadedImage) {
                                                                                                            headImage
                                                                                                                    .setImageBitmap(loadedImage);
                                                                                                            final ImageLoader imageLoader = ImageLoader
                                                                                                                    .getInstance();
                                                                                                            try {
                                                                                                                // The key is the headUrl field captured in onCreate,
                                                                                                                // not response.url.
                                                                                                                imageLoader
                                                                                                                        .getDiskCache()
                                                                                                                        .save(headUrl,
                                                                                                                                loadedImage);
                                                                                                            } catch (IOException e) {
                                                                                                                e
                                                                                                                        .printStackTrace();
                                                                                                            }
                                                                                                        }

                                                                                                        @Override
                                                                                                        public void onLoadingCancelled(
                                                                                                                String imageUri,
                                                                                                                View view) {

                                                                                                        }
                                                                                                    });
                                                                                    // 封装消息体通知主界面头像的更新

                                                                                    Bundle bundle = new Bundle();
                                                                                    // Serialised after updateUserInfo so the JSON
                                                                                    // carries the new head.
                                                                                    bundle
                                                                                            .putString(
                                                                                                    "my_info",
                                                                                                    WhistleUtils.gson
                                                                                                            .toJson(application
                                                                                                                    .getCurrentUser()));
                                                                                    // filePath passed the isEmpty check above, so this
                                                                                    // test always succeeds and the local path is always
                                                                                    // added.
                                                                                    if (filePath != null) {
                                                                                        bundle
                                                                                                .putString(
                                                                                                        "head_local_path",
                                                                                                        filePath);
                                                                                    }
                                                                                    BroadcastUtils
                                                                                            .sendBroadcast("com.prirarix.my_info_changed",
                                                                                                    bundle);

                                                                                }

                                                                                @Override
                                                                                public void onFinish(
                                                                                        HttpResponse2 response) {
                                                                                    super.onFinish(response);
                                                                                    // uploadDialog was assigned just before this
                                                                                    // listener was built, so it is set by the time the
                                                                                    // request finishes.
                                                                                    uploadDialog
                                                                                            .dismiss();
                                                                                }
                                                                            };
                                                                            // 设置地址，设置处理的Activity
                                                                            FileUploadTask task = new FileUploadTask(
                                                                                    new HttpResponse2(
                                                                                            200000,
                                                                                            ServerUrls
                                                                                                    .getUploadUrl(),
                                                                                            filePath,
                                                                                            listener),
                                                                                    MyHeadPreviewActivity.this);
                                                                            // The request is built with the upload URL, the file
                                                                            // path and the listener; execute starts it, and the
                                                                            // listener's callbacks follow.
                                                                            task.execute();
                                                                        }
                                                                    }
                                                                } else {
                                                                    maskLayer
                                                                            .setVisibility(View.GONE);
                                                                }
                                                                // Reports the request code as handled whether or not
                                                                // the result was OK.
                                                                result = true;
                                                                break;
                                                        }
                                                        return result;
                                                    }
                                                });
                                    } else {
                                        maskLayer.setVisibility(View.GONE);
                                    }
                                    // Runs after every album callback, whether or not an image was
                                    // picked. When HeadPhotoActivity is started, this runs right
                                    // after the launch, not after its result.
                                    WhistleApplication.getInstance2().appStateManagerRef.resetState();
                                }
                            });
                    // 统计
                    StatisticsUtils.onCountEvent(MyHeadPreviewActivity.this, "056", StatisticsUtils.buildDomainParams());
                }
            });

            // Both the cancel button and a tap on the image call the overridden finish, which
            // plays the exit animation before closing.
            cancelButton.setOnClickListener(new ContinuousClickListener() {
                @Override
                public final void onContinuousClick(View v) {
                    finish();
                }
            });

            headImage.setOnClickListener(new ContinuousClickListener() {
                @Override
                public final void onContinuousClick(View v) {
                    finish();
                }
            });

            Intent intent = getIntent();
            // Position and width of the thumbnail that opened this screen, used as the start and
            // end geometry of the animation.
            clickLocation = intent.getParcelableExtra("click_location");
            viewWidth = intent.getIntExtra("view_width", 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The enter animation plays only once; later resumes skip it because animated is already
        // true.
        if (!animated) {
            animatePreview(true);
        }
    }

    /**
     * Animates headImage between thumbnail size and headSize, and between the click height and its
     * resting place, while fading changePanel and cancelButton. show true runs from thumbnail to
     * full size; false runs in reverse and then calls the real finish. It is ignored while another
     * run is active.
     */
    private void animatePreview(final boolean show) {
        if (!animating) {
            animating = true;
            // Vertical offset that puts the image back at the tap point. For example, with
            // headSize 1080, clickLocation.y 400 and a status bar of 60: 540 - 400 + 60 = 200.
            final int startY = clickLocation == null ? 0 : headSize / 2 - clickLocation.y
                    + DisplayUtils.getStatusBarHeight(application);
            // Size difference covered over the run. For example, 1080 - 120 = 960 for a 120 px
            // thumbnail; with no extras, viewWidth 0 makes it the full headSize.
            final int widthDelta = headSize - viewWidth;
            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            // A 300 ms run of value from 0 to 1; each frame derives size, offset and alpha from
            // that value.
            animator.setDuration(300);
            animator.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float value = (Float) animation.getAnimatedValue();
                    int newWidth;
                    if (show) {
                        // For example, at value 0.5 while showing: 120 + (int)(0.5 * 960) = 600.
                        // Hiding uses 1 - value, so the same frame is also 600 and the size
                        // shrinks back toward 120.
                        newWidth = viewWidth + (int) (value * widthDelta);
                    } else {
                        newWidth = viewWidth + (int) ((1 - value) * widthDelta);
                    }
                    // Width and height take the same value so the image stays square.
                    // requestLayout is needed because changed layout params are not applied
                    // without a new layout pass.
                    headImage.getLayoutParams().width = newWidth;
                    headImage.getLayoutParams().height = newWidth;
                    headImage.requestLayout();
                    float translationY;
                    if (show) {
                        // Showing moves from startY to 0; hiding moves from 0 to startY. With
                        // startY 200 and value 0.25, showing gives 150 and hiding gives 50.
                        translationY = startY * (1 - value.floatValue());
                    } else {
                        translationY = startY * value.floatValue();
                    }
                    headImage.setTranslationY(translationY);
                    float alpha;
                    if (show) {
                        // The controls fade in while the image grows and fade out while it
                        // shrinks.
                        alpha = value;
                    } else {
                        alpha = 1 - value;
                    }
                    changePanel.setAlpha(alpha);
                    cancelButton.setAlpha(alpha);
                }
            });
            animator.addListener(new AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Both flags are updated before finishing, so another call can start only
                    // after this run has ended.
                    animating = false;
                    animated = true;
                    if (!show) {
                        // Calls the base finish directly. Calling finish here would re-enter the
                        // override and start another exit animation instead of closing.
                        MyHeadPreviewActivity.super.finish();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    /** 显示默认图片 **/
    final void showDefaultHead() {
        // A missing sex is treated as boy.
        String sex = TextUtils.isEmpty(user.getSex()) ? "boy" : user.getSex();
        int NamefontSize = DisplayUtils.dpToPx(80F, this);
        // Uses one fixed ARGB colour by default and another only when sex is exactly girl.
        int backgroundColor = -12670496;
        if ("girl".equals(sex)) {
            backgroundColor = -887912;
        }
        // This local is the screen width, the same value as headSize, not the thumbnail width held
        // in the field of the same name.
        int viewWidth = DisplayUtils.getScreenSize(this).x;
        Bitmap bitMap = Bitmap.createBitmap(viewWidth, viewWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitMap);
        // 绘制背景
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(backgroundColor);
        paint.setAntiAlias(true);
        // left and top stay 0, so the rectangle covers the whole square bitmap.
        Rect rect = new Rect();
        rect.right = viewWidth;
        rect.bottom = viewWidth;
        canvas.drawRect(rect, paint);
        canvas.save();
        canvas.restore();

        // 绘制头像文字中的字体
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(this.getResources().getColor(R.color.WhiteColor));
        paint.setTextSize(NamefontSize);
        paint.setAntiAlias(true);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centres the text box vertically; fm.top is negative, so subtracting it moves down from
        // the box top to the baseline. For example, with a height of 1080, fm.top -100 and
        // fm.bottom 25: (1080 - 25 - 100) / 2 + 100 = 577.5.
        float baseline = rect.top
                + (rect.bottom - rect.top - fm.bottom + fm.top) / 2 - fm.top;
        // Centre alignment makes the x passed to drawText the middle of the text rather than its
        // left edge.
        paint.setTextAlign(Paint.Align.CENTER);

        String userName = "";
        if (user.getName() != null)
            userName = user.getName();
        // Keeps only the last two characters: Alexander draws er, a one-character name is drawn as
        // is, and a null name draws nothing.
        if (userName.length() >= 2) {
            userName = userName.substring(userName.length() - 2);
        }
        canvas.drawText(userName, rect.centerX(), (int) baseline, paint);
        canvas.save();
        headImage.setImageBitmap(bitMap);
    }

    /**
     * Zero resources turn off the window transition, so the view animation in animatePreview is
     * the only visible entry effect.
     */
    @Override
    protected void showEnterAnimation() {
        overridePendingTransition(0, 0);
    }

    @Override
    protected void showExitAnimation() {
        overridePendingTransition(0, 0);
    }

    /**
     * Every finish request, including the cancel and image taps, plays the exit animation first.
     * The activity closes only in onAnimationEnd.
     */
    @Override
    public void finish() {
        animatePreview(false);
    }
}
