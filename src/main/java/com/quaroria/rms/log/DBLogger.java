/*
 * Stores a log entry through RmsLogHandler as a JSON record holding the machine, department, entry
 * type and text. Nothing is written when SYS_DBLOG_ENABLED is off. A failed write is sent to Log
 * and not rethrown, so callers never see it.
 */
package com.quaroria.rms.log;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.dao.log.RmsLogHandler;
import com.quaroria.rms.utils.Json;
import com.quaroria.rms.utils.Log;

public class DBLogger {
    
    public static void insert(String log) {
        // The single-argument form tags the entry as Exception.
        insert(log, "Exception");
    }
    
    public static void insert(String log, String type) {
        if (!Constants.SYS_DBLOG_ENABLED) {
            return;
        }
        
        JSONObject jo = Json.JO();
        jo.put("MAC", Constants.SYS_MAC_ADDRESS);
        jo.put("DEPT", Constants.SERVER_SCM_DEPTID);
        jo.put("TYPE", type);
        jo.put("LOG", log);
        
        try {
            RmsLogHandler handler = new RmsLogHandler();
            handler.insert(jo);
        } catch (Exception e) {
            Log.error(e);
        }
    }
}
