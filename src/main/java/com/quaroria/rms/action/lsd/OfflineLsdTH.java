/*
 * Passes the whole request to RmsLsdthHandler.insert, then replies with success code "S" and a
 * fixed message, so the handler alone decides what gets stored.
 */
package com.quaroria.rms.action.lsd;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.lsd.RmsLsdthHandler;
import com.quaroria.rms.utils.Json;

public class OfflineLsdTH extends Action {

	@Override
	public JSONObject doit(JSONObject jo) {
		JSONObject joresult = Json.JO();
		RmsLsdthHandler lsdHandler = new RmsLsdthHandler();
		lsdHandler.insert(jo);
		joresult.put("MSGID", "S");
		joresult.put("MESSAGE", "零售单生成成功");
		return joresult;
	}

}
