package com.prirarix.whistle.common.utils;

import com.hyphenate.chat.EMGroup;

import java.util.Comparator;

/**
 * Orders chat groups by name as the contacts are ordered, by the pinyin of the names.
 */
public class GroupComparator implements Comparator<EMGroup> {

    @Override
    public int compare(EMGroup group1, EMGroup group2) {
        // Same order as the contacts: by the pinyin of the names.
        return PinyinComparator.compare(group1.getGroupName(), group2.getGroupName());
    }
}
