/*
 * Fetches cash ledger rows for the request's GSXX01, XSBM01, RYXX01 and CZY01 values and returns
 * them as a JSON array.
 */
package com.quaroria.rms.action.ledger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.lsd.RmsLsdHandler;
import com.quaroria.rms.utils.Json;

import java.util.List;
import java.util.Map;

public class OfflineLedger extends Action {

	@Override
	public JSONArray doit(JSONObject jo) {
		RmsLsdHandler lsdHandler=new RmsLsdHandler();
		// The first three keys use toString, so any one of them missing throws, while getString
		// lets a missing CZY01 pass as null.
		List<Map<String, Object>> list=lsdHandler.selectCashLedger(jo.get("GSXX01").toString(),
				jo.get("XSBM01").toString(), jo.get("RYXX01").toString(), jo.getString("CZY01"));
		return Json.toJA(list);
	}

}
