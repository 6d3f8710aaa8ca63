/*
 * Answers an offline request by asking RmsLsdHandler to insert a retail order, then replies with
 * success code "S" and a fixed success message; the request object is not read.
 */
package com.quaroria.rms.action.lsd;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.lsd.RmsLsdHandler;
import com.quaroria.rms.utils.Json;

public class OfflineLsd extends Action {

	@Override
	public JSONObject doit(JSONObject jo) {
		JSONObject joresult = Json.JO();
		RmsLsdHandler lsdHandler = new RmsLsdHandler();
		lsdHandler.insert();
		joresult.put("MSGID", "S");
		joresult.put("MESSAGE", "零售单生成成功");
		return joresult;
	}

}
