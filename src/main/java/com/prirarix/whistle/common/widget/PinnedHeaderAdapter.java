package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.prirarix.whistle.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * MultiLayoutAdapter for a PinnedHeaderListView: the rows come in sections, each with a title and
 * the position of its first row, and the title of the section at the top is shown in the list's
 * pinned header (view R.id.list_divider_tv_title). Titles starting with "#" are placeholders and
 * show no header. As the list's scroll listener it moves the header and tells
 * indexChangedListener when scrolling starts and ends.
 */
public class PinnedHeaderAdapter extends MultiLayoutAdapter implements AbsListView.OnScrollListener {

    private final List<String> sectionTitles;
    private final List<Integer> sectionPositions;
    private boolean scrolling = false;
    public IndexChangedListener indexChangedListener;

    public PinnedHeaderAdapter(Context context, List<? extends Map<String, ?>> data, List<String> sectionTitles,
            List<Integer> sectionPositions, int[] layoutIds, Map<Integer, String[]> keysMap, Map<Integer, int[]> idsMap) {
        super(context, data, layoutIds, keysMap, idsMap, 0, 0);
        this.sectionTitles = sectionTitles;
        this.sectionPositions = sectionPositions;
    }

    public PinnedHeaderAdapter(Context context, List<? extends Map<String, ?>> data, List<String> sectionTitles,
            List<Integer> sectionPositions, int layoutId, String[] keys, int[] ids) {
        this(context, data, sectionTitles, sectionPositions, new int[] { layoutId },
                Collections.singletonMap(layoutId, keys), Collections.singletonMap(layoutId, ids));
    }

    /**
     * Index in sectionTitles of the section that holds the row at position, or -1.
     */
    private int getSection(int position) {
        int section = -1;
        // sectionPositions must be ascending. The loop stops at the first section that starts
        // after position, so it yields the last section starting at or before it; for example, [0,
        // 5, 9] and row 6 give 1. A row before the first section gives -1.
        for (int i = 0; i < sectionPositions.size() && sectionPositions.get(i) <= position; i++) {
            section = i;
        }
        return section;
    }

    /**
     * Sets the header's title for the row at position and tells how it shows: GONE, or VISIBLE
     * and pushed up by offset pixels when the next section's first row is right below.
     */
    int configurePinnedHeader(View header, int position, View firstRow, int[] offset) {
        int section = getSection(position);
        // position is negative while the list's own header views are at the top. Returning GONE
        // leaves offset[0] as it was.
        if (position < 0 || position >= getCount() || section < 0 || sectionTitles.get(section).startsWith("#")) {
            return View.GONE;
        }
        ((TextView) header.findViewById(R.id.list_divider_tv_title)).setText(sectionTitles.get(section));
        offset[0] = 0;
        // Pushes the header up only when the top row is the last of its section and its bottom is
        // above the header's bottom. For example, a row bottom of 30 and a header height of 48
        // give -18.
        if (firstRow != null && section + 1 < sectionPositions.size() && sectionPositions.get(section + 1) == position + 1
                && firstRow.getBottom() < header.getMeasuredHeight()) {
            offset[0] = firstRow.getBottom() - header.getMeasuredHeight();
        }
        return View.VISIBLE;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a change between idle and moving reaches the listener; going from touch scroll to
        // fling does not.
        boolean nowScrolling = scrollState != SCROLL_STATE_IDLE;
        if (nowScrolling != scrolling) {
            scrolling = nowScrolling;
            if (indexChangedListener != null) {
                indexChangedListener.onIndexChanged(scrolling ? IndexChangedListener.INDEX_STATE_START
                        : IndexChangedListener.INDEX_STATE_END);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scroll events do nothing unless the list is a PinnedHeaderListView.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    /**
     * Told INDEX_STATE_START when the list starts scrolling and INDEX_STATE_END when it stops.
     */
    public interface IndexChangedListener {
        int INDEX_STATE_START = 0;
        int INDEX_STATE_END = 1;

        void onIndexChanged(int index);
    }
}
