package com.prirarix.whistle.module.appcenter.adapter;

import com.prirarix.whistle.common.entity.AppBean;

import java.util.Comparator;

/**
 * Orders apps by their sort value, the largest first, as the server numbers them.
 */
public final class AppSortComparator implements Comparator<AppBean> {

    @Override
    public int compare(AppBean a1, AppBean a2) {
        // a2 - a1 is negative when a1 has the larger sort, so sort 5 comes before sort 2.
        return a2.getSort() - a1.getSort();
    }
}
