package com.prirarix.baselib.widget;

import android.view.View;

/**
 * What WhistleLoadingView shows in its empty state.
 */
public interface EmptyStateView {
    /**
     * All arguments are resource ids, not strings or drawables.
     */
    void setClickListener(View.OnClickListener listener);

    void setIcon(int drawableId);

    void setTitle(int titleId);

    void setMessage(int messageId);

    void show();
}
