/*
 * Prints the request's TEXT on the receipt printer and reports S or E in RID, with MSG holding the
 * exception message on failure.
 */
package com.quaroria.rms.action.device.printer;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.devices.ReceiptPrinter;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Json;

/**
 * default printer
 * 
 */
public class DefaultPrinter extends Action {
    @Override
    public JSONObject doit(JSONObject jo) {
        JSONObject result = Json.JO();
        String text = null;

        try {
            ReceiptPrinter rp = new ReceiptPrinter();

            // A null request or RMS_CHECK true skips printing but still reports S, since the
            // printer object is created either way.
            if (jo != null && !jo.getBooleanValue("RMS_CHECK")) {
                text = jo.getString("TEXT");
                rp.print(text);
            }

            result.put("RID", "S");
        } catch (Exception e) {
            result.put("RID", "E");
            result.put("MSG", e.getMessage());
            RtLogger.error(this, e);
        }

        return result;
    }
}
