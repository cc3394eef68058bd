package com.prirarix.whistle.common.entity;

import java.util.Set;

/**
 * An EventBus event: what happened, the ids concerned and a count.
 */
public class MessageEvent {

    /** the set of new apps changed */
    public static final int MSG_APP_UPDATE_AID = 1;

    public final int type;
    /**
     * Held as given, not copied; later changes to the set reach every receiver.
     */
    public final Set<String> ids;
    public final int count;

    public MessageEvent(int type, Set<String> ids, int count) {
        this.type = type;
        this.ids = ids;
        this.count = count;
    }
}
