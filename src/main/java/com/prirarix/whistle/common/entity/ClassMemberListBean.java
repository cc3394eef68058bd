/*
 * Holds the members of one class in three lists, each created empty on first read when the reply
 * left it out.
 */
package com.prirarix.whistle.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of getClassMembers: a class's teachers, students and parents.
 */
public class ClassMemberListBean {

    /**
     * Only the teachers are typed as ArrayList, so getTeach hands callers an ArrayList rather than
     * a List.
     */
    private ArrayList<UserBean> teach;
    private List<UserBean> student;
    private List<UserBean> parent;

    /**
     * The getters never return null.
     */
    public ArrayList<UserBean> getTeach() {
        // The empty list is stored in the field, so later calls return the same instance and
        // whatever a caller adds to it stays.
        if (teach == null) {
            teach = new ArrayList<>();
        }
        return teach;
    }

    public List<UserBean> getStudent() {
        if (student == null) {
            student = new ArrayList<>();
        }
        return student;
    }

    public List<UserBean> getParent() {
        if (parent == null) {
            parent = new ArrayList<>();
        }
        return parent;
    }
}
