package com.prirarix.whistle.common.widget.CardView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.CardInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Content area of a main-page card: it holds the card's app, the card data and the items of the
 * card's template, and tells its heights, scaled with the card, to the CardView around it.
 */
public class BaseCardContentView<T> extends FrameLayout {

    protected final Context context;
    protected AppBean card;
    protected CardInfoBean parentCard;
    /**
     * 1 means the heights and margin are used as set, unscaled.
     */
    protected float scale = 1F;
    protected final List<T> cardItems = new ArrayList<>();
    protected int collapsedHeight;
    protected int expandedHeight;
    public ContentViewCallback callback;

    public BaseCardContentView(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public BaseCardContentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setAppBean(AppBean appBean) {
        card = appBean;
    }

    public void setCardInfo(CardInfoBean cardInfo) {
        parentCard = cardInfo;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Replaces the items with the contents of the given list, so later changes to that list do not
     * show here.
     */
    public void bindData(List<T> items) {
        cardItems.clear();
        cardItems.addAll(items);
    }

    public int getCollapsedHeight() {
        // Rounds half up for these non-negative heights: 144 * 1.1 = 158.4 gives 158, and 145 *
        // 1.1 = 159.5 gives 160.
        return (int) (collapsedHeight * scale + 0.5);
    }

    public int getExpandedHeight() {
        return (int) (expandedHeight * scale + 0.5);
    }

    public int getHorizontalMargin() {
        // The 16dp side margin scales with the card, like the heights.
        return (int) (UiUtils.dpToPx(context, 16) * scale + 0.5);
    }

    /**
     * Told when the content switches tab, and when its state changes so the card updates around it.
     */
    public interface ContentViewCallback {
        void onTabChanged(BaseCardContentView contentView, int tab);

        void onStateChanged();
    }
}
