/*
 * Builds an ImageViewTouch as the page's view and resolves key_url to a file URI when it is an
 * absolute path or a cached copy exists. It then loads the image through ImageLoaderUtils and
 * hands the bitmap to the view when loading completes. A single touch listener feeds every event
 * to a scale detector and, when no pinch is in progress, to a gesture detector that pans, zooms on
 * double tap, closes on single tap and reports long presses. setActive resets the zoom of a page
 * that is no longer shown.
 */
package com.prirarix.whistle.common.widget;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.ZoomHelper;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;

import java.io.File;

/**
 * One page of an image pager: the image at "key_url" (a local path, or a URL whose copy in the
 * app's images folder is shown when present), zoomed by pinching and double taps. A single tap
 * closes the screen when "key_single_tap_finish" is set; a long press calls longClickCallback when
 * "key_long_click" is set.
 */
public class ImagePreviewFragment extends Fragment {

    public LongClickCallback longClickCallback;
    private ImageViewTouch imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must hold "key_url" before the view is created, because url is
        // dereferenced below.
        final Bundle arguments = getArguments();
        imageView = new ImageViewTouch(getActivity());
        imageView.zoomHelper = new ZoomHelper();
        String url = arguments.getString("key_url");
        String uri = url;
        // Paths starting with "/" are local files and are wrapped as file URIs for the loader; any
        // other value is treated as a URL.
        if (url.startsWith("/")) {
            uri = ImageDownloader.Scheme.FILE.wrap(url);
        } else if (new File(WhistleUtils.getImageFilePath(url)).exists()) {
            uri = ImageDownloader.Scheme.FILE.wrap(WhistleUtils.getImageFilePath(url));
        }
        ImageLoaderUtils.displayImage(imageView, uri, ImageLoaderUtils.noticeImageOptions,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // bindBitmap gives the view the decoded bitmap so that zooming and panning
                        // work on it.
                        imageView.bindBitmap(loadedImage);
                    }
                });

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getActivity(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The scale factor is relative to the previous event, so multiplying it
                        // into the current scale builds up the pinch. For example, scale 1.5 and
                        // factor 1.2 give 1.8, centred on the pinch's focus point.
                        imageView.zoomAround(imageView.getScale() * detector.getScaleFactor(),
                                detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        final GestureDetector gestureDetector = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        // Scroll distances are the previous position minus the current one, so
                        // they are negated to move the image along with the finger.
                        imageView.panBy(-distanceX, -distanceY);
                        imageView.center(false, false);
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (arguments.getBoolean("key_single_tap_finish", false)) {
                            getActivity().finish();
                        }
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Above 2x, a double tap resets to 1x; at or below 2x it zooms in at the
                        // tap point. For example, a tap at 2.5 resets, while one at 1.0 zooms in.
                        if (imageView.getScale() > 2.0f) {
                            imageView.zoomTo(1.0f);
                        } else {
                            imageView.zoomInAt(e.getX(), e.getY());
                        }
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        if (arguments.getBoolean("key_long_click", false) && longClickCallback != null) {
                            longClickCallback.onLongClick(imageView);
                        }
                    }
                });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                // Gestures are held back during a pinch, so a two-finger zoom does not also pan or
                // count as a tap.
                if (!scaleDetector.isInProgress()) {
                    gestureDetector.onTouchEvent(event);
                }
                // A zoomed image keeps the gesture; at the start zoom the pager may take a swipe.
                v.getParent().requestDisallowInterceptTouchEvent(imageView.getScale() > 1.0f);
                // Returning true for every event keeps the whole event stream coming to the
                // detectors.
                return true;
            }
        });
        return imageView;
    }

    /**
     * The page shown is active; a page swiped away goes back to its start zoom.
     */
    public void setActive(boolean active) {
        // imageView is null before onCreateView runs, so a call made then is ignored.
        if (!active && imageView != null) {
            imageView.zoomTo(1.0f);
        }
    }

    public interface LongClickCallback {
        void onLongClick(View view);
    }
}
