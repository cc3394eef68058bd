package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * Reply of comment list: a page of comments, their total, the rating statistics and whether the
 * user has already commented (iscomment 1).
 */
public class GetAppCommentListResultBean {

    private List<AppCommentBean> list_data;
    private int total;
    private StatisticsInfo statistics;
    /**
     * Only 1 means commented; a missing field reads as 0, meaning not.
     */
    private int iscomment;

    public List<AppCommentBean> getList_data() {
        return list_data;
    }

    public int getTotal() {
        return total;
    }

    public StatisticsInfo getStatistics() {
        return statistics;
    }

    public int getIscomment() {
        return iscomment;
    }
}
