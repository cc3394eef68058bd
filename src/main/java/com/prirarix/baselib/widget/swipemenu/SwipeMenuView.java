/*
 * Builds one row of tappable swipe-menu panels and reports taps on them. The constructor takes
 * either the right or the left item list from the SwipeMenu. It turns each SwipeMenuItem into a
 * centred vertical LinearLayout that holds an optional icon above an optional title, and uses the
 * item's list index as the panel's view id. A tap reaches onClick, which passes that id to the
 * OnMenuItemClickListener only while the attached SwipeMenuLayout reports itself open.
 */
package com.prirarix.baselib.widget.swipemenu;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.baselib.util.UiUtils;

import java.util.List;

public final class SwipeMenuView extends LinearLayout implements View.OnClickListener {

    private SwipeMenuListView listView;
    SwipeMenu menu;
    private List<SwipeMenuItem> items;
    OnMenuItemClickListener listener;

    public SwipeMenuView(SwipeMenu menu, SwipeMenuListView listView, SwipeMenu.SwipeMenuType type) {
        super(menu.context);
        this.listView = listView;
        this.menu = menu;
        if (type == SwipeMenu.SwipeMenuType.SWIPE_MENU_TYPE_RIGHT) {
            this.items = menu.rightMenuItems;
            this.rightSide = true;
        } else {
            this.items = menu.leftMenuItems;
        }
        int id = 0;
        for (SwipeMenuItem item : items) {
            // Each panel is item.width wide and as tall as the row; its id is its index in items,
            // and onClick hands that index to the listener.
            LayoutParams params = new LayoutParams(item.width, LayoutParams.MATCH_PARENT);
            LinearLayout parent = new LinearLayout(getContext());
            parent.setId(id);
            parent.setGravity(Gravity.CENTER);
            parent.setOrientation(VERTICAL);
            parent.setLayoutParams(params);
            parent.setBackgroundDrawable(item.background);
            parent.setOnClickListener(this);
            // Left-side panels are inserted at index 0, so the last item ends up leftmost; for
            // items A then B the row reads B, A while the ids stay 0 and 1.
            if (type == SwipeMenu.SwipeMenuType.SWIPE_MENU_TYPE_LEFT) {
                addView(parent, 0);
            } else {
                addView(parent);
            }
            if (item.icon != null) {
                ImageView iv = new ImageView(getContext());
                iv.setImageDrawable(item.icon);
                parent.addView(iv);
            }
            if (!TextUtils.isEmpty(item.title)) {
                TextView tv = new TextView(getContext());
                tv.setText(item.title);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(item.titleSize);
                tv.setTextColor(item.titleColor);
                tv.setIncludeFontPadding(false);
                if (item.icon != null) {
                    // Puts an 8 dp gap between icon and title, only when both are shown.
                    tv.setPadding(0, UiUtils.dpToPx(getContext(), 8.0f), 0, 0);
                }
                parent.addView(tv);
            }
            id++;
        }
    }


    /**
     * Widths 120 and 80 give 200, and an empty list gives 0.
     */
    public int getMenuWidth() {
        int menuWidth = 0;

        for (SwipeMenuItem item : items) {
            menuWidth += item.width;
        }

        return menuWidth;

    }

    private boolean rightSide;

    @Override
    public void onClick(View v) {
        // swipeMenuLayout must be assigned before any tap arrives, because it is read whenever a
        // listener is present.
        if (listener != null && swipeMenuLayout.isOpen()) {
            listener.onMenuItemClick(this, menu, v.getId());
        }
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(SwipeMenuView view, SwipeMenu menu, int index);
    }

    public interface SwipeStateListener {

    }

    int position;

    SwipeMenuLayout swipeMenuLayout;

    SwipeStateListener stateListener;

}
