package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * Reply of getGallery: the pictures of the main page's banner.
 */
public class GetCarouselGalleryResultBean {

    /**
     * Null, not empty, when the reply has no carousel_gallery.
     */
    private List<GalleryItem> carousel_gallery;

    public List<GalleryItem> getCarousel_gallery() {
        return carousel_gallery;
    }

    /**
     * One banner picture and the page it opens.
     */
    public static class GalleryItem {
        private String img_url;
        /**
         * Null when the picture has no link_url.
         */
        private String link_url;

        public String getImg_url() {
            return img_url;
        }

        public String getLink_url() {
            return link_url;
        }
    }
}
