/*
 * Queries a new Downloader for version data on each call; select returns that JSON object
 * unchanged, selectList wraps it as the only element of a new array, and doit returns null.
 */
package com.quaroria.rms.action.version;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.dao.api.Downloader;
import com.quaroria.rms.utils.Json;

public class OfflineVersion extends Action {

	@Override
	public JSONObject select(JSONObject jo) {
		Downloader dl = new Downloader();
		return dl.queryVersion();
	}

	@Override
	public JSONArray selectList(JSONObject jo) {
		Downloader dl = new Downloader();
		JSONObject version = dl.queryVersion();
		return Json.JA().fluentAdd(version);
	}

	@Override
	public <T> T doit(JSONObject jo) {
		return null;
	}
}
