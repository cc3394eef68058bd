package com.prirarix.baselib.util;

import org.greenrobot.eventbus.EventBus;

/**
 * The one event bus of the app, through which screens post events to the subscribers that
 * registered.
 */
public final class EventBusHelper {

    private EventBusHelper() {
    }

    public static EventBus getInstance() {
        return EventBus.getDefault();
    }

    /**
     * Registers the subscriber once; a second call is ignored.
     */
    public static void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }
}
