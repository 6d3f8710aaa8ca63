/*
 * Passes the whole request to RmsSpjgHandler.selectJGZKBykey and returns the map it gives back
 * converted into a JSON object.
 */
package com.quaroria.rms.action.jgzk;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.masterdata.RmsSpjgHandler;
import com.quaroria.rms.utils.Json;

import java.util.Map;

public class OfflineJgzk extends Action {
	@Override
	public JSONObject doit(JSONObject jo) {
		RmsSpjgHandler handler=new RmsSpjgHandler();
		Map<String, Object> map=handler.selectJGZKBykey(jo);
		return Json.toJO(map);
	}
}
