/*
 * Callback that receives an action's result on the Swing event thread.
 */
package com.quaroria.rms.action;

public interface EdtRunnable {
    public void run(Object o);
}
