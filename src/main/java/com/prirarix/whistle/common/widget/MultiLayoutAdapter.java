package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;
import java.util.Map;

/**
 * List adapter over rows held as maps. The row's "itemType" value picks its layout from the
 * layout ids (0 when absent), and the values under that layout's keys are bound in order to its
 * view ids: text to TextViews, resource ids, bitmaps and image urls to ImageViews, click listeners
 * to any view, and Booleans to Checkables or to the view's visibility.
 */
public class MultiLayoutAdapter extends BaseAdapter {

    protected final Context context;
    protected final List<? extends Map<String, ?>> data;
    protected final int[] layoutIds;
    private final Map<Integer, String[]> keysMap;
    private final Map<Integer, int[]> idsMap;
    private final DisplayImageOptions imageOptions;
    private final ImageSize imageSize;
    private boolean scrollBusy = false;

    public ViewBinder viewBinder;
    public CustomBinder customBinder;
    public ItemCallback itemCallback;
    public IMultiLayoutAdapterCallBack callBack;
    public OnDataUpdateListener dataUpdateListener;
    public ActionListener actionListener;

    public MultiLayoutAdapter(Context context, List<? extends Map<String, ?>> data, int[] layoutIds,
            Map<Integer, String[]> keysMap, Map<Integer, int[]> idsMap, DisplayImageOptions imageOptions) {
        this.context = context;
        this.data = data;
        this.layoutIds = layoutIds;
        this.keysMap = keysMap;
        this.idsMap = idsMap;
        this.imageOptions = imageOptions;
        // Each constructor sets only one of imageOptions and imageSize; the other stays null.
        this.imageSize = null;
    }

    /**
     * Images from urls are decoded at imageWidth x imageHeight pixels; 0 leaves the size to the
     * view.
     */
    public MultiLayoutAdapter(Context context, List<? extends Map<String, ?>> data, int[] layoutIds,
            Map<Integer, String[]> keysMap, Map<Integer, int[]> idsMap, int imageWidth, int imageHeight) {
        this.context = context;
        this.data = data;
        this.layoutIds = layoutIds;
        this.keysMap = keysMap;
        this.idsMap = idsMap;
        this.imageOptions = null;
        // Both sizes must be positive. Otherwise null leaves the decode size to the view.
        this.imageSize = imageWidth > 0 && imageHeight > 0 ? new ImageSize(imageWidth, imageHeight) : null;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Every "itemType" must lie from 0 to layoutIds.length - 1, because getItemViewType
        // indexes layoutIds and ListView needs it below this count.
        return layoutIds.length;
    }

    @Override
    public int getItemViewType(int position) {
        Object type = data.get(position).get("itemType");
        // A missing or non-Integer itemType counts as type 0.
        return type instanceof Integer ? (Integer) type : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int layoutId = layoutIds[getItemViewType(position)];
        // A recycled view comes only from the same view type, so it already holds layoutId.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }
        Map<String, ?> item = data.get(position);
        String[] keys = keysMap.get(layoutId);
        int[] ids = idsMap.get(layoutId);
        // Keys and ids pair by index, and the shorter array sets how many are bound. A layout with
        // no keys binds nothing.
        for (int i = 0; keys != null && i < keys.length && i < ids.length; i++) {
            View view = convertView.findViewById(ids[i]);
            // An id missing from the layout is skipped along with its key.
            if (view == null) {
                continue;
            }
            Object value = item.get(keys[i]);
            // viewBinder gets each value first, and a false return falls back to bindValue.
            // customBinder and itemCallback run for every found view either way.
            if (viewBinder == null || !viewBinder.setViewValue(view, value, item)) {
                bindValue(view, value);
            }
            if (customBinder != null) {
                customBinder.bindCustomView(layoutId, view, i, item, keys[i]);
            }
            if (itemCallback != null) {
                itemCallback.setExtraView(keys[i], value, view, this, position);
            }
        }
        return convertView;
    }

    private void bindValue(final View view, Object value) {
        // Listeners and Booleans are checked before the view type. A Boolean on a TextView
        // therefore sets visibility, or the checked state when the view is also Checkable.
        if (value instanceof View.OnClickListener) {
            view.setOnClickListener((View.OnClickListener) value);
        } else if (value instanceof Boolean) {
            if (view instanceof Checkable) {
                ((Checkable) view).setChecked((Boolean) value);
            } else {
                view.setVisibility((Boolean) value ? View.VISIBLE : View.GONE);
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (value instanceof Integer) {
                // An Integer on a TextView is a drawable resource shown left of the text, not
                // text.
                textView.setCompoundDrawablesWithIntrinsicBounds((Integer) value, 0, 0, 0);
            } else {
                // A null value shows empty text, which clears what a recycled row showed.
                textView.setText(value instanceof CharSequence ? (CharSequence) value
                        : value == null ? "" : value.toString());
            }
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            if (value instanceof Integer) {
                imageView.setImageResource((Integer) value);
            } else if (value instanceof Bitmap) {
                imageView.setImageBitmap((Bitmap) value);
            } else if (value instanceof Drawable) {
                imageView.setImageDrawable((Drawable) value);
            } else if (value instanceof String || value == null) {
                if (scrollBusy) {
                    // While the list flings, the load pending on this recycled view is cancelled
                    // and the view cleared, so it cannot show another row's image. The row gets
                    // its image when bound again after scrolling stops.
                    ImageLoader.getInstance().cancelDisplayTask(imageView);
                    imageView.setImageDrawable(null);
                    return;
                }
                // The url is kept for the failure callback.
                final Object url = value;
                ImageLoader.getInstance().displayImage((String) value, new ImageViewAware(imageView),
                        imageOptions, imageSize, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
                                if (callBack != null) {
                                    callBack.onImageLoadFail(url, view, view.getId());
                                }
                            }
                        }, null);
            } else if (callBack != null) {
                // Any other value reaches callBack. Without a callBack, the view keeps whatever it
                // showed.
                callBack.onImageLoadFail(value, view, view.getId());
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (itemCallback != null) {
            // The callback sees and may change the rows before the list redraws.
            itemCallback.setExtraData((List<Map<String, Object>>) data, this);
        }
        super.notifyDataSetChanged();
        if (dataUpdateListener != null) {
            // Called after the list has been told of the change.
            dataUpdateListener.onDataUpdate();
        }
    }

    /**
     * Url images are not started while the list flings; the list redraws its rows when it stops.
     */
    public void onScrollBusy() {
        scrollBusy = true;
    }

    /**
     * This only clears the flag. Rows blanked while busy get their images when they are bound
     * again.
     */
    public void onScrollIdle() {
        scrollBusy = false;
    }

    /**
     * Binds one value to one view itself; returning false leaves it to the adapter's binding. item
     * is the row's map.
     */
    public interface ViewBinder {
        boolean setViewValue(View view, Object data, Object item);
    }

    /**
     * Called for every bound view, after the value is bound, with the key's index in the layout's
     * keys and the row's map.
     */
    public interface CustomBinder {
        void bindCustomView(int layoutId, View view, int keyIndex, Object item, String key);
    }

    /**
     * setExtraData sees the rows before each refresh; setExtraView sees each bound view.
     */
    public interface ItemCallback {
        void setExtraData(List<Map<String, Object>> dataCollection, MultiLayoutAdapter adapter);

        void setExtraView(String key, Object value, View view, MultiLayoutAdapter adapter, int position);
    }

    public interface OnDataUpdateListener {
        void onDataUpdate();
    }

    /**
     * Told of an action taken on a row, with the row's map.
     */
    public interface ActionListener {
        void onAction(int action, Map<String, Object> item);
    }
}
