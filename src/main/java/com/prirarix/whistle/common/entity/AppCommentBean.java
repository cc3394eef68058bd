package com.prirarix.whistle.common.entity;

/**
 * One user's rating and comment of an app, with the developer's reply.
 */
public class AppCommentBean {

    private String jid;
    private UserBean user_info;
    private int score;
    /** URL-encoded */
    private String comment;
    /** URL-encoded */
    private String reply_info;
    /** in seconds */
    private String add_time;

    public String getJid() {
        return jid;
    }

    public UserBean getUser_info() {
        return user_info;
    }

    public int getScore() {
        return score;
    }

    /**
     * Returned as stored, still URL-encoded, and so is getReply_info; decode both before showing
     * them.
     */
    public String getComment() {
        return comment;
    }

    public String getReply_info() {
        return reply_info;
    }

    /**
     * Seconds as text; parse and multiply by 1000 for a millisecond clock, e.g. "1500000000" gives
     * 1500000000000.
     */
    public String getAdd_time() {
        return add_time;
    }
}
