/*
 * Looks up one record by the request's CZY01 value through RmsCzyHandler and returns the resulting
 * map converted into a JSON object.
 */
package com.quaroria.rms.action.czy;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.masterdata.RmsCzyHandler;
import com.quaroria.rms.utils.Json;

import java.util.Map;

public class OfflineCzy extends Action {
	@Override
	public JSONObject doit(JSONObject jo) {
		RmsCzyHandler handler=new RmsCzyHandler();
		Map<String, Object> map=handler.selectByKey(jo.getString("CZY01"));
		return Json.toJO(map);
	}
}
