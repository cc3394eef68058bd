package com.prirarix.whistle.common.widget;

import android.view.View;

/**
 * Told by MultiLayoutAdapter when an ImageView's value is no image it can show: a url that failed
 * to load, or an object it does not know, so the caller can show a fitting picture.
 */
public interface IMultiLayoutAdapterCallBack {
    /**
     * item is the value that could not be shown, and may be null when the row had no url. id is
     * the view's own id.
     */
    void onImageLoadFail(Object item, View view, int id);
}
