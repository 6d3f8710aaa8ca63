/*
 * Sends each error to Log and also stores it through DBLogger with the type Error, so the stored
 * copy depends on DBLogger's enabled switch.
 */
package com.quaroria.rms.log;

import com.quaroria.rms.utils.Log;

/**
 * RT Logger
 * Log and save to DB.
 * 
 */
public class RtLogger {
    
    public static void error(String msg) {
        Log.error(msg);
        DBLogger.insert(msg, "Error");
    }

    public static void error(Throwable throwable) {
        Log.error(throwable);
        // Only the throwable's message is stored, not its stack trace, and that message may be
        // null.
        DBLogger.insert(throwable.getMessage(), "Error");
    }
    
    public static void error(Object o, String msg) {
        Log.error(o, msg);
        DBLogger.insert(msg, "Error");
    }
    
    public static void error(Object o, Throwable throwable) {
        Log.error(o, throwable);
        DBLogger.insert(throwable.getMessage(), "Error");
    }
    
    public static void error(Object o, Throwable throwable, String msg) {
        Log.error(o, throwable, msg);
        
        // Stored text is the message, a newline, then the throwable's message, e.g. "save failed"
        // and "timeout" become two lines.
        String log = String.format("%s\n%s", msg, throwable.getMessage());
        DBLogger.insert(log, "Error");
    }
}
