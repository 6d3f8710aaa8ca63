/*
 * Runs an RmsLsdthHandler query with the request and returns its fields together with success code
 * "S".
 */
package com.quaroria.rms.action.lsd;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.lsd.RmsLsdthHandler;
import com.quaroria.rms.utils.Json;

public class OfflineQueryLSDTH extends Action {

	@Override
	public JSONObject doit(JSONObject jo) {
		JSONObject joresult = Json.JO();
		RmsLsdthHandler handler = new RmsLsdthHandler();
		JSONObject th_lsdJo = handler.queryLsdTH(jo);
		joresult.put("MSGID", "S");
		joresult.put("MESSAGE", "零售单生成成功");
		// The query result is copied in after the status keys, so any MSGID or MESSAGE it holds
		// replaces them.
		return joresult.fluentPutAll(th_lsdJo);
	}

}
