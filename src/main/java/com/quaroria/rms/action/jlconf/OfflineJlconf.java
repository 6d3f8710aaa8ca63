/*
 * Passes the whole request to RmsCzyHandler.selectJLCONF and returns the resulting map converted
 * into a JSON object.
 */
package com.quaroria.rms.action.jlconf;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.masterdata.RmsCzyHandler;
import com.quaroria.rms.utils.Json;

import java.util.Map;

public class OfflineJlconf extends Action{

	@Override
	public JSONObject doit(JSONObject jo) {
		RmsCzyHandler handler=new RmsCzyHandler();
		Map<String, Object> map=handler.selectJLCONF(jo);
		return Json.toJO(map);
	}

}
