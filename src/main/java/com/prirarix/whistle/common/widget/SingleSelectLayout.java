package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of tabs, its shown children, of which exactly one is selected; a tap selects a tab and
 * tells selectListener the new and the old index. A bound ViewPager moves the selection with its
 * pages.
 */
public class SingleSelectLayout extends LinearLayout implements View.OnClickListener {

    public OnSelectChangeListener selectListener;
    private View selectedView;

    public SingleSelectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(this);
        }
        // The first shown tab is selected after inflation, without notifying.
        setCurrentIndex(0, false);
    }

    /**
     * Indexes count only the shown tabs, so hiding a tab shifts the ones after it, and pager
     * positions must match the shown tabs.
     */
    private List<View> getTabs() {
        List<View> tabs = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                tabs.add(getChildAt(i));
            }
        }
        return tabs;
    }

    @Override
    public void onClick(View v) {
        // A tap on a hidden child gives -1, which the range check ignores.
        setCurrentIndex(getTabs().indexOf(v), true);
    }

    /**
     * Selects the tab at index among the shown tabs; with notify, a change reaches selectListener.
     */
    public void setCurrentIndex(int index, boolean notify) {
        List<View> tabs = getTabs();
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        // oldIndex is -1 when nothing was selected or the selected tab is hidden, so the listener
        // can get -1.
        int oldIndex = tabs.indexOf(selectedView);
        selectedView = tabs.get(index);
        for (View tab : tabs) {
            tab.setSelected(tab == selectedView);
        }
        // Tapping the selected tab again does not notify.
        if (notify && oldIndex != index && selectListener != null) {
            selectListener.onSelectChanged(index, oldIndex);
        }
    }

    public void bindViewPager(ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Without notify, so a listener that moves the pager is not called back by it.
                setCurrentIndex(position, false);
            }
        });
    }

    /**
     * Shows the tab with the given id; the selected tab stays selected.
     */
    public void addViewBatch(int id) {
        // Showing a tab before the selected one shifts its index without telling the listener.
        findViewById(id).setVisibility(VISIBLE);
    }

    /**
     * Hides the tab with the given id; if it was selected, the first tab is selected instead.
     */
    public void removeViewBatch(int id) {
        View tab = findViewById(id);
        tab.setVisibility(GONE);
        if (tab == selectedView) {
            // Cleared so that the listener gets oldIndex -1. If no tab is left shown, nothing ends
            // up selected.
            selectedView = null;
            setCurrentIndex(0, true);
        }
    }

    public interface OnSelectChangeListener {
        void onSelectChanged(int newIndex, int oldIndex);
    }
}
