/*
 * Ignores the request, fetches a key/value map from RmsSpjgHandler.selectMCSPXX, and returns that
 * map converted into a JSON object.
 */
package com.quaroria.rms.action.mcspxx;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.masterdata.RmsSpjgHandler;
import com.quaroria.rms.utils.Json;

import java.util.Map;

public class OfflineMcspxx extends Action {

	@Override
	public JSONObject doit(JSONObject jo) {
		RmsSpjgHandler handler = new RmsSpjgHandler();
		Map<String, Object> map = handler.selectMCSPXX();
		return Json.toJO(map);
	}
}
