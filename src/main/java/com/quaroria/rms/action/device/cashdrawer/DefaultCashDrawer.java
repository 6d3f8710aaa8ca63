/*
 * Opens the cash drawer for a request and reports the outcome in RID: S for success, or E for
 * failure with the exception message in MSG.
 */
package com.quaroria.rms.action.device.cashdrawer;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.devices.CashDrawer;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Json;

/**
 * default cash drawer
 * 
 */
public class DefaultCashDrawer extends Action {
    @Override
    public JSONObject doit(JSONObject jo) {
        JSONObject result = Json.JO();

        try {
            CashDrawer device = new CashDrawer();
            // A null request, or a false or absent RMS_CHECK, pulls the drawer; with RMS_CHECK
            // true only the device is constructed.
            if (jo == null || !jo.getBooleanValue("RMS_CHECK")) {
                device.pull();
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
