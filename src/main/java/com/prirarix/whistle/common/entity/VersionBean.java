package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * The version history shown by VersionIntroActivity, read from assets/version_intro.json.
 */
public class VersionBean {

    /**
     * Each SchoolBean is one version, despite the name.
     */
    private List<SchoolBean> school;

    public List<SchoolBean> getSchool() {
        return school;
    }

    /**
     * One version and what it brought.
     */
    public static class SchoolBean {
        private String version;
        /**
         * One line of text per feature that version brought.
         */
        private List<String> func;

        public String getVersion() {
            return version;
        }

        public List<String> getFunc() {
            return func;
        }
    }
}
