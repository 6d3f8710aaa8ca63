/*
 * Looks up price records through a new RmsSpjgHandler on each call: select returns the row
 * matching the request as a JSON object, selectList returns the rows matched by the SPMC value as
 * a JSON array, and doit returns null.
 */
package com.quaroria.rms.action.spjg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.masterdata.RmsSpjgHandler;
import com.quaroria.rms.utils.Json;

import java.util.List;
import java.util.Map;

public class OfflineSpjg extends Action {

	@Override
	public JSONObject select(JSONObject jo) {
		RmsSpjgHandler handler = new RmsSpjgHandler();	
		Map<String, Object> map = handler.selectByKey(jo);
		return Json.toJO(map);
	}
	
	@Override
	public JSONArray selectList(JSONObject jo) {
		RmsSpjgHandler handler = new RmsSpjgHandler();	
		List list = handler.selectAllOrderSPXXByspmc(jo.getString("SPMC"));
		return Json.toJA(list);
	}

	@Override
	public <T> T doit(JSONObject jo) {
		return null;
	}

}
