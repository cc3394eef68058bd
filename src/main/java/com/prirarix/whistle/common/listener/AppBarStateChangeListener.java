package com.prirarix.whistle.common.listener;

import android.support.design.widget.AppBarLayout;

/**
 * Turns the offsets of an app bar into its state: expanded, collapsed or in between. Told when
 * the state changes, and at every offset while in between; offset holds the latest offset.
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Starts as IDLE so the first EXPANDED or COLLAPSED offset is always reported.
     */
    private State currentState = State.IDLE;
    public int offset;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        offset = verticalOffset;
        State state;
        // 0 is fully open; offsets go negative as the bar collapses, e.g. -300 with a range of 300
        // is collapsed.
        if (verticalOffset == 0) {
            state = State.EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            state = State.COLLAPSED;
        } else {
            state = State.IDLE;
        }
        // IDLE is reported at every offset so partial scrolling can be followed; the other two
        // only when reached.
        if (state != currentState || state == State.IDLE) {
            currentState = state;
            onStateChanged(state);
        }
    }

    public abstract void onStateChanged(State state);

    public enum State {
        EXPANDED, COLLAPSED, IDLE
    }
}
