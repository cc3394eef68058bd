package com.prirarix.whistle.common.entity;

/**
 * The JSON of a push message: its kind ("gift_notice", "schedule") and, for an agenda reminder,
 * the agenda's id, title and times.
 */
public class GeTuiPayload {

    private String msgType;
    private Payload payload;

    public String getMsgType() {
        return msgType;
    }

    public Payload getPayload() {
        return payload;
    }

    public static class Payload {
        /**
         * Each level is null when the push JSON lacks it, so getPayload().getBody().getCustom()
         * needs a check at every step.
         */
        private Body body;

        public Body getBody() {
            return body;
        }
    }

    public static class Body {
        private String title;
        private Custom custom;

        public String getTitle() {
            return title;
        }

        public Custom getCustom() {
            return custom;
        }
    }

    public static class Custom {
        private String msg_id;
        private long remind_time;
        private long start_time;

        public String getMsg_id() {
            return msg_id;
        }

        public long getRemind_time() {
            return remind_time;
        }

        public long getStart_time() {
            return start_time;
        }
    }
}
