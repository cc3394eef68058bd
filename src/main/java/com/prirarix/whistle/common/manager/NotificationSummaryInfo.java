package com.prirarix.whistle.common.manager;

/**
 * What a status-bar notification shows of a message: who sent it, its text, and the message
 * itself (JSON) handed to the screen the notification opens.
 */
public class NotificationSummaryInfo {
    private static final int SUMMARY_LENGTH = 20;
    public String uid;
    public String msgId;
    public String name;
    public long time;
    public String content;
    public String message;

    /**
     * A message without a sender: the title stands as the name.
     */
    public NotificationSummaryInfo(String msgId, String title, String content, long time) {
        this.msgId = msgId;
        this.name = title;
        this.content = content;
        // Without JSON of its own, the content is handed on as the message too.
        this.message = content;
        this.time = time;
    }

    public NotificationSummaryInfo(String uid, String msgId, String name, long time, String title, String json) {
        this.uid = uid;
        this.msgId = msgId;
        this.name = name;
        this.time = time;
        // The title is kept as the content, so the ticker shows the title.
        this.content = title;
        this.message = json;
    }

    /**
     * The content cut to 20 characters, for the ticker.
     */
    public final String getSummary() {
        // Null stays null, and text of 20 characters or fewer comes back whole.
        if (content == null || content.length() <= SUMMARY_LENGTH) {
            return content;
        }
        // Example: 25 characters give the first 20 plus "…", 21 characters in all.
        return content.substring(0, SUMMARY_LENGTH) + "…";
    }
}
