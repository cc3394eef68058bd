package com.prirarix.whistle.common.entity;

/**
 * Reply of getScore: the user's points and how many received gifts are unread.
 */
public class GiftHomeBean {

    /**
     * Points kept as text, as sent; parse before doing arithmetic.
     */
    private String score;
    private int unread_count;

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public int getUnread_count() {
        return unread_count;
    }

    public void setUnread_count(int unread_count) {
        this.unread_count = unread_count;
    }
}
