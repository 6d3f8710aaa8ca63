package com.quaroria.rms.event;

import com.google.common.eventbus.EventBus;

/**
 * The event bus the cash desk posts its events on (e.g. the goods list for the customer display).
 * Subscribers run on the posting thread, the Swing event thread that changes the goods list.
 */
public class EventBusHolder {

    /**
     * A subscriber's exception is logged by Guava and never reaches the poster.
     */
    public static final EventBus POOL = new EventBus();

    private EventBusHolder() {
    }
}
