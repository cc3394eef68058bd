package com.prirarix.whistle.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of reSendMsgInfo: the ids of notices, app messages, system messages and chat
 * conversations the device has not received yet.
 */
public class ResendMsgInfoResultBean {

    /**
     * Each list holds one kind of id. A key missing from the reply leaves its field null until its
     * getter runs.
     */
    private List<String> msg_id;
    private List<String> app_msg_id;
    private List<String> sys_msg_id;
    private List<String> conver_msg_id;

    /**
     * The getters never return null.
     */
    public List<String> getMsg_id() {
        // The empty list is kept in the field, so later calls return the same list and additions
        // persist.
        if (msg_id == null) {
            msg_id = new ArrayList<>();
        }
        return msg_id;
    }

    public List<String> getApp_msg_id() {
        if (app_msg_id == null) {
            app_msg_id = new ArrayList<>();
        }
        return app_msg_id;
    }

    public List<String> getSys_msg_id() {
        if (sys_msg_id == null) {
            sys_msg_id = new ArrayList<>();
        }
        return sys_msg_id;
    }

    public List<String> getConver_msg_id() {
        if (conver_msg_id == null) {
            conver_msg_id = new ArrayList<>();
        }
        return conver_msg_id;
    }
}
