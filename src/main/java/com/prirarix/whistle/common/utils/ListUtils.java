package com.prirarix.whistle.common.utils;

import java.util.Collection;

/**
 * Checks on lists that may be null.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * True for a null or empty list.
     */
    public static boolean isEmpty(Collection<?> list) {
        // Null counts as empty, so callers need no separate null check.
        return list == null || list.isEmpty();
    }
}
