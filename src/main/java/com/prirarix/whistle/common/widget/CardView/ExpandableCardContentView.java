package com.prirarix.whistle.common.widget.CardView;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.prirarix.whistle.common.listener.AppItemClickListener;

import java.util.List;

/**
 * Card content that has a collapsed and an expanded height. Its view is built by
 * createContentView once the first data is bound; a "more" entry (getDisplayType 1) opens the
 * card's app.
 */
public abstract class ExpandableCardContentView<T> extends BaseCardContentView<T> implements View.OnClickListener {

    /**
     * Whether the card may offer to expand this content at all.
     */
    public boolean expandable = true;
    /**
     * Whether the content is shown at its expanded height.
     */
    public boolean expanded = false;
    /**
     * Subclasses set their own cap in their constructors; 3 applies only when they don't.
     */
    protected int maxItemCount = 3;

    public ExpandableCardContentView(@NonNull Context context) {
        super(context);
    }

    public ExpandableCardContentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bindData(List<T> items) {
        super.bindData(items);
        // The view is built only once, from the first items bound. Later calls replace cardItems
        // but leave the view already built unchanged.
        if (getChildCount() == 0) {
            addView(createContentView());
        }
    }

    public void setExpanded(boolean expanded) {
        // Only records the flag; the content's layout is not changed here.
        this.expanded = expanded;
    }

    @NonNull
    public abstract View createContentView();

    /**
     * 1 when the content ends with a "more" entry for items beyond maxItemCount, 0 when not.
     */
    public int getDisplayType() {
        return 1;
    }

    @Override
    public void onClick(View view) {
        // The context must be an Activity, or this cast throws.
        new AppItemClickListener((Activity) context, card).onClick(view);
    }

    public interface ExpandListener {
        void onToggleExpand();
    }
}
