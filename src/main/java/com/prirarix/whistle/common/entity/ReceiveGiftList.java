package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * Reply of getUserRecvGift: a page of the gifts the user received.
 */
public class ReceiveGiftList {

    private List<ReceiveGiftBean> recv_list;

    /**
     * Null when the reply has no recv_list.
     */
    public List<ReceiveGiftBean> getRecv_list() {
        return recv_list;
    }

    /**
     * A gift sent from one user to another, with the words that came with it; su_info is the
     * other user (the sender of a received gift, the receiver of a sent one).
     */
    public static class ReceiveGiftBean {
        private String recv_gift_id;
        private String gift_id;
        private String name;
        private String image;
        /**
         * Store text kept as a string, separate from prevail_price, the int number of points.
         */
        private String price;
        /** what the sender paid, in points */
        private int prevail_price;
        /** the gift's own greeting */
        private String words;
        /** what the sender wrote */
        private String send_words;
        private UserBean su_info;
        /** in seconds */
        private long create_time;
        private int is_read;

        /**
         * Takes the gift chosen in the store.
         */
        public void setGiftInfo(GiftList.GiftBean gift) {
            // Copies only the store item's fields. recv_gift_id, prevail_price, send_words,
            // su_info, create_time and is_read keep their current values.
            gift_id = gift.getGift_id();
            name = gift.getName();
            image = gift.getImage();
            price = gift.getPrice();
            words = gift.getWords();
        }

        public String getRecv_gift_id() {
            return recv_gift_id;
        }

        public String getGift_id() {
            return gift_id;
        }

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }

        public String getPrice() {
            return price;
        }

        public int getPrevail_price() {
            return prevail_price;
        }

        public String getWords() {
            return words;
        }

        public String getSend_words() {
            return send_words;
        }

        public UserBean getSu_info() {
            return su_info;
        }

        public void setSu_info(UserBean su_info) {
            this.su_info = su_info;
        }

        public long getCreate_time() {
            return create_time;
        }

        /**
         * Only 1 counts as read; a missing is_read reads as 0, unread.
         */
        public boolean isReaded() {
            return is_read == 1;
        }
    }
}
