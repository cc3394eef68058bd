package com.prirarix.whistle.common.listener;

import android.support.design.widget.AppBarLayout;

/**
 * Turns the offsets of an app bar into its state: expanded, collapsed or in between. Told only
 * when the state changes.
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {
    private State currentState = State.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        State state;
        if (verticalOffset == 0) {
            state = State.EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            state = State.COLLAPSED;
        } else {
            state = State.IDLE;
        }
        if (state != currentState) {
            currentState = state;
            onStateChanged(state);
        }
    }

    public abstract void onStateChanged(State state);

    public enum State {
        EXPANDED, COLLAPSED, IDLE
    }
}
