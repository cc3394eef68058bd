package com.prirarix.whistle.common.entity;

/**
 * Reply of collection list: the user's own apps and the apps the school recommends.
 */
public class GetAllFavoriteResultBean {

    /**
     * Both parts share the app-page shape; either is null when the reply omits it.
     */
    private GetAllSchoolAppResultBean collection;
    private GetAllSchoolAppResultBean recommend;

    public GetAllSchoolAppResultBean getCollection() {
        return collection;
    }

    public GetAllSchoolAppResultBean getRecommend() {
        return recommend;
    }
}
