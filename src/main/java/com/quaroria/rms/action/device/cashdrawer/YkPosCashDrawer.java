/*
 * Opens the cash drawer through the POS device from Pos.builder, or only checks that device when
 * RMS_CHECK is true. The outcome goes in RID as S, or E with MSG on failure.
 */
package com.quaroria.rms.action.device.cashdrawer;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.devices.Pos;
import com.quaroria.rms.devices.interfaces.IPos;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Json;

/**
 * default yuankun pos cash drawer
 * 
 */
public class YkPosCashDrawer extends Action {
    @Override
    public JSONObject doit(JSONObject jo) {
        JSONObject result = Json.JO();

        try {
            IPos iPos = Pos.builder();
            
            // This test and the next are opposites, so each call either checks the device or opens
            // the drawer, never both; a null request opens the drawer.
            if(jo != null && jo.getBooleanValue("RMS_CHECK")){
            	iPos.checkDevice();
            }

            if (jo == null || !jo.getBooleanValue("RMS_CHECK")) {
                iPos.openCashDrawer();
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
