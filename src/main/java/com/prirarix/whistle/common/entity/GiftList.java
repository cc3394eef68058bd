package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * Reply of getGiftList: a page of the gift store and how many gifts there are in all.
 */
public class GiftList {

    private List<GiftBean> gift_list;
    /**
     * count covers every gift in the store, so it can exceed one page's size.
     */
    private int count;

    public List<GiftBean> getGift_list() {
        return gift_list;
    }

    public int getCount() {
        return count;
    }

    /**
     * A gift of the store, priced in points.
     */
    public static class GiftBean {
        private String gift_id;
        private String name;
        private String image;
        /**
         * The price in points is text; parse it before comparing with a score.
         */
        private String price;
        /** the gift's own greeting */
        private String words;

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

        public String getWords() {
            return words;
        }
    }
}
