/*
 * Fetches the RmsVipHandler.selectByQZBHJL result for the request and converts it into a JSON
 * object.
 */
package com.quaroria.rms.action.yhq;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.vip.RmsVipHandler;
import com.quaroria.rms.utils.Json;

public class OfflineYhq extends Action {
	
	@Override
	public JSONObject doit(JSONObject jo) {
	  RmsVipHandler vipHandler = new RmsVipHandler();
	  return Json.toJO(vipHandler.selectByQZBHJL(jo));
	}
	
}
