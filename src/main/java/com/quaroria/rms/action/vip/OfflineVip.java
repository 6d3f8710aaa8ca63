/*
 * Reads a member record through RmsVipHandler.selectByKey using the whole request; select returns
 * it directly, selectList wraps it as the only element of a new array, and doit returns null.
 */
package com.quaroria.rms.action.vip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.vip.RmsVipHandler;
import com.quaroria.rms.utils.Json;

public class OfflineVip extends Action {
	@Override
	public JSONObject select(JSONObject jo) {
		RmsVipHandler handler = new RmsVipHandler();
		return handler.selectByKey(jo);
	}
	
	@Override
	public JSONArray selectList(JSONObject jo) {
		JSONArray ja = Json.JA();
		RmsVipHandler handler = new RmsVipHandler();
		JSONObject joHYK = handler.selectByKey(jo);
		ja.add(joHYK);
		return ja;
	}

	@Override
	public <T> T doit(JSONObject jo) {
		return null;
	}
	
}
