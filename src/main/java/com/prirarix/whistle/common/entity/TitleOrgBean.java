package com.prirarix.whistle.common.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One position of a user: the org path it belongs to and the post names held there.
 */
public class TitleOrgBean implements Serializable {

    /**
     * Serializable together with its lists. Both lists are null when the reply leaves them out.
     */
    private List<String> org_name;
    private List<String> post_name;

    public List<String> getOrg_name() {
        return org_name;
    }

    public List<String> getPost_name() {
        return post_name;
    }
}
