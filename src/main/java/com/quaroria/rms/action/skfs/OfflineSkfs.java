/*
 * Lists rows from RmsSkfsHandler for the operator code in the request's CZY01 field and returns
 * them as a JSON array.
 */
package com.quaroria.rms.action.skfs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.masterdata.RmsSkfsHandler;
import com.quaroria.rms.utils.Json;

import java.util.List;
import java.util.Map;

public class OfflineSkfs extends Action {

	@Override
	public JSONArray doit(JSONObject jo) {
		RmsSkfsHandler handler = new RmsSkfsHandler();
		// CZY01 must be present, since toString is called on its value directly.
		List<Map<String, Object>> list = handler.selectAllOrderBySKFS01(jo.get("CZY01").toString());
		return Json.toJA(list);
	}

}
