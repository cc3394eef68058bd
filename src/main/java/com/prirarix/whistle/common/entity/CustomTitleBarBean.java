package com.prirarix.whistle.common.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * The school's own title bar on the main page (CloudConfig.ex_field): which kind to show
 * ("schoollogo", "customer" or "default") and the picture and words of each kind.
 */
public class CustomTitleBarBean implements Serializable {

    private String school_top_flag;
    /**
     * Keyed by the kind names school_top_flag uses, e.g. "schoollogo"; null when absent.
     */
    private Map<String, TitleInfoBean> school_top_url;

    public String getSchool_top_flag() {
        // A missing flag reads as "default", so this never returns null.
        return school_top_flag == null ? "default" : school_top_flag;
    }

    public Map<String, TitleInfoBean> getSchool_top_url() {
        return school_top_url;
    }

    public static class TitleInfoBean implements Serializable {
        private String img;
        private String words;

        public String getImg() {
            return img;
        }

        public String getWords() {
            return words;
        }
    }
}
