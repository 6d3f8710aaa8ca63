/*
 * Answers every sales-return request with a new empty JSON object; the request is ignored.
 */
package com.quaroria.rms.action.salesreturn;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.utils.Json;

public class OfflineSalesReturn extends Action {

	@Override
	public JSONObject doit(JSONObject jo) {
		return Json.JO();
	  
	}

}
