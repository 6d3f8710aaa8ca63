/*
 * Holds the POS session's shared data in static fields: user, the current ticket, goods lines,
 * payment arrays, member card and coupons, plus status flags. The set, put and add methods are
 * synchronized on the class, while the getters are not and return the live objects, so callers can
 * change the shared data directly. cleanGoods swaps in an empty goods list and posts a "goodsList"
 * event so listeners can refresh.
 */
package com.quaroria.rms.forms.pub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.event.EventBusHolder;
import com.quaroria.rms.event.RmsEvent;
import com.quaroria.rms.forms.cashdesk.CashDesk;
import com.quaroria.rms.promotion.api.Knowledge;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Json;

/**
 * 数据区 Class
 */
public class PosDM {

	public static JSONObject joUser = Json.JO();//用户信息

	private static JSONObject LSD = Json.JO();//流水单
	public static JSONArray jaSPMX = Json.JA();//商品信息
	public static JSONArray jaSKD = Json.JA();//收款单
	public static JSONArray jaSKDBAK = Json.JA();//收款单备份
	public static JSONArray jaSKDMX = Json.JA();//收款明细

	public static JSONObject joHYK = Json.JO();//会员卡
	public static JSONArray jaYHQ = Json.JA();//优惠券
	public static Knowledge knowledge = new Knowledge();

	public static  JSONArray jaYHQSYJL = Json.JA();//优惠券使用记录
	//记录开始时间
	public static long begintime=0;
	public static boolean offline_data_status =false;//是否下载商品，会员，优惠券和规则等信息
	public static boolean jcData_status =false;//是否动态更新商品，会员和优惠券信息
	public static boolean ruleData_status =false;//是否轮询促销规则
	public static boolean initRule_status = false;//是否初始化了规则
	/**Order print status flag */
	public static boolean printOrderStatus = true;

	public static CashDesk cashDesk;

	public static String LSDH = "";

	public static JSONObject getLSD() {
		return LSD;
	}

	/**
	 * Replaces the reference; objects fetched earlier through getLSD keep pointing to the old
	 * ticket.
	 */
	public static synchronized void setLSD(final JSONObject jo) {
		LSD = jo;
	}

	public static synchronized void putLSD(final String key,final Object value) {
		LSD.put(key, value);
	}

	public static JSONArray getSPMX() {
		return jaSPMX;
	}

	public static synchronized void setSPMX(final JSONArray ja) {
		jaSPMX = ja;
	}

	public static synchronized void addSPMX(final Object object) {
		jaSPMX.add(object);
	}

	/**
	 * Changes the JSON object at that index in place, inside the class lock.
	 */
	public static synchronized void putSPMX(final int index,final String key,final Object value) {
		jaSPMX.getJSONObject(index).put(key, value);
	}

	/**
	 * Builds SPYHBJ by appending, in this fixed order, each non-blank HYJBJ, DPZBJ, MEZBJ and YQBJ
	 * value, then "[Z]" if ZHCXDH is non-blank, then SPXX04. For example HYJBJ "a", YQBJ "b",
	 * ZHCXDH "x" and SPXX04 "N" give "ab[Z]N". A missing SPXX04 is appended as the text "null" by
	 * string concatenation.
	 */
	public static void setSPYHBJ(final JSONObject jo) {
		String result = "";
		if(jo.containsKey("HYJBJ") && !Common.isBlank(jo.getString("HYJBJ")))
			result += jo.getString("HYJBJ");

		if(jo.containsKey("DPZBJ") && !Common.isBlank(jo.getString("DPZBJ")))
			result += jo.getString("DPZBJ");

		if(jo.containsKey("MEZBJ") && !Common.isBlank(jo.getString("MEZBJ")))
			result += jo.getString("MEZBJ");

		if(jo.containsKey("YQBJ") && !Common.isBlank(jo.getString("YQBJ")))
			result += jo.getString("YQBJ");

		if(jo.containsKey("ZHCXDH") && !Common.isBlank(jo.getString("ZHCXDH")))
			result += "[Z]";

		result += jo.getString("SPXX04");
		jo.put("SPYHBJ", result);
	}

	/**
	 * Each call builds a new number and overwrites LSDH: "LS", then the user's POSBH, then the
	 * string Common.getUserDate gives for the pattern yyMMddHHmmss.
	 */
	public static String getLSDH() {
		LSDH = "LS" + PosDM.joUser.getString("POSBH") + Common.getUserDate("yyMMddHHmmss");
		return LSDH;
	}

	/**
	 * Not synchronized; code still holding the old array from getSPMX will not see the cleared
	 * list.
	 */
	public static void cleanGoods() {
		jaSPMX = Json.JA();
		EventBusHolder.POOL.post(new RmsEvent("goodsList"));
	}
}
