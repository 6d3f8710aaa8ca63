/*
 * Hands the request to RmsVipHandler.selectPOSSZ and returns that handler's JSON result unchanged.
 */
package com.quaroria.rms.action.possz;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.vip.RmsVipHandler;

public class OfflinePossz extends Action {

    @Override
    public JSONObject doit(JSONObject jo) {
        RmsVipHandler handler = new RmsVipHandler();
        JSONObject joResult = handler.selectPOSSZ(jo);
        return joResult;
    }
}
