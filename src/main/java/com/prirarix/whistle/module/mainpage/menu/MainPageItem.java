package com.prirarix.whistle.module.mainpage.menu;

import com.prirarix.baselib.listener.ContinuousClickListener;

/**
 * One entry of the "mine" list: its icon, title, tag and what a tap does.
 */
public final class MainPageItem {
    /**
     * A drawable resource id, shown beside the title.
     */
    public int iconRes;
    public String title;
    public String tag;
    public ContinuousClickListener clickListener;
}
