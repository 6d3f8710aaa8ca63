/*
 * Retrieves rows through RmsSpjgHandler.selectZHSP using the whole request object and returns them
 * converted into a JSON array.
 */
package com.quaroria.rms.action.zhsp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.masterdata.RmsSpjgHandler;
import com.quaroria.rms.utils.Json;

import java.util.List;
import java.util.Map;

public class OfflineZhsp extends Action {
	@Override
	public JSONArray doit(JSONObject jo) {
		RmsSpjgHandler spjgbHandler = new RmsSpjgHandler();
		List<Map<String, Object>> list = spjgbHandler.selectZHSP(jo);
		return Json.toJA(list);
	}
}
