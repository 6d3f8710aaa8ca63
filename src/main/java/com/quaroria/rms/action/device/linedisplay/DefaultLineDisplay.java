/*
 * Sends a command and text from the request to the customer line display and returns RID S on
 * success, or E with a message. A null or empty request is rejected before any device is created.
 * With RMS_CHECK true the device is only constructed and nothing is shown.
 */
package com.quaroria.rms.action.device.linedisplay;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.devices.LineDisplay;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Json;

/**
 * default line display
 * 
 */
public class DefaultLineDisplay extends Action {
    @Override
    public JSONObject doit(JSONObject jo) {
        JSONObject result = Json.JO();

        if (jo == null || jo.isEmpty()) {
            result.put("RID", "E");
            result.put("MSG", "jo is empty.");
        } else {
            try {
                LineDisplay device = new LineDisplay();
                // CMD chooses the display method; HI and CLS ignore TEXT, and an unknown or
                // missing CMD prints TEXT as is.
                if (!jo.getBooleanValue("RMS_CHECK")) {
                    String cmd = jo.getString("CMD");
                    String text = jo.getString("TEXT");

                    if ("DJ".equals(cmd)) { // 单件
                        device.displayDJ(text);
                    } else if ("ZJ".equals(cmd)) { // 整单
                        device.displayZJ(text);
                    } else if ("SK".equals(cmd)) { // 收款
                        device.displaySK(text);
                    } else if ("ZL".equals(cmd)) { // 找零
                        device.displayZL(text);
                    } else if ("HI".equals(cmd)) { // HI
                        device.hello();
                    } else if ("CLS".equals(cmd)) { // 清屏
                        device.clear();
                    } else {
                        device.print(text);
                    }
                }

                result.put("RID", "S");
            } catch (Exception e) {
                result.put("RID", "E");
                result.put("MSG", e.getMessage());
                RtLogger.error(this, e);
            }
        }

        return result;
    }
}
