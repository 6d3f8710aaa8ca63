package com.quaroria.rms.event;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.Executors;

/**
 * The event bus the cash desk posts its events on (e.g. the goods list for the customer display).
 */
public class EventBusHolder {

    public static final EventBus POOL = new AsyncEventBus(Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "rms-event");
        thread.setDaemon(true);
        return thread;
    }));

    private EventBusHolder() {
    }
}
