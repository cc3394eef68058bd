package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * Reply of homePageOptimiz: which parts of the main page changed ("list", "collectCard",
 * "getGallery", ...).
 */
public class CheckHomeNewResult {

    /**
     * Null when absent; entries are matched as exact strings such as "getGallery".
     */
    private List<String> changeArr;

    public List<String> getChangeArr() {
        return changeArr;
    }
}
