/*
 * Answers a sales query by passing the whole request object to a new RmsLsdHandler lookup and
 * converting the returned row maps into a JSON array.
 */
package com.quaroria.rms.action.salesquery;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.lsd.RmsLsdHandler;
import com.quaroria.rms.utils.Json;

import java.util.List;
import java.util.Map;

public class OfflineSalesquery extends Action {
	@Override
	public JSONArray doit(JSONObject jo) {
		RmsLsdHandler lsdHandler = new RmsLsdHandler();
		List<Map<String, Object>> list = lsdHandler.selectByGsxxOrderByLSDH(jo);
		return Json.toJA(list);
	}

}
