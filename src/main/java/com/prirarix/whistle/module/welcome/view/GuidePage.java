package com.prirarix.whistle.module.welcome.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of the user guide: its picture filling the page.
 */
public class GuidePage extends Fragment {

    /**
     * The page only shows the bitmap. It never recycles or copies it.
     */
    private final Bitmap bitmap;
    /**
     * The page's view, set once the page is created; GuideActivity puts the exit click on it.
     */
    View pageView;

    public GuidePage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);
        // Null until the view is created, and replaced each time the fragment builds its view
        // again.
        pageView = imageView;
        return pageView;
    }
}
