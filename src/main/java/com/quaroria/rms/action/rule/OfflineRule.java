/*
 * Runs the request through PosDM.knowledge.execute and parses the returned string into a JSON
 * array.
 */
package com.quaroria.rms.action.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Json;

public class OfflineRule extends Action {

	@Override
	public JSONArray doit(JSONObject jo) {
		String result = "";
		JSONArray jaresult = Json.JA();
		try {
			result = PosDM.knowledge.execute(jo);
			// If execute or parsing throws, the error is logged and the empty array created above
			// is returned.
			jaresult = Json.toJA(result);
		} catch (Exception e) {
			RtLogger.error(this, e);
		}
		return jaresult;
	}

}
