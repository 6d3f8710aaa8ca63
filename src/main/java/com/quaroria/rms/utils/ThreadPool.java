package com.quaroria.rms.utils;

import com.quaroria.rms.exception.RtException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The program's background thread: tasks run one after another in the order they were handed in,
 * so the master-data download starts after the network check.
 */
public class ThreadPool {

    /**
     * One thread with an unbounded queue: a slow task delays every task behind it.
     */
    public static final ExecutorService pool = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "rms-pool");
        // A daemon thread, so queued or running tasks never keep the JVM alive after the last
        // window closes.
        thread.setDaemon(true);
        return thread;
    });

    private ThreadPool() {
        throw new RtException("constructor is not permitted.");
    }
}
