package com.quaroria.rms.authentication;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.dao.pub.RmsHandler;
import com.quaroria.rms.forms.pub.PosDM;
import com.quaroria.rms.i18n.I18nText;
import com.quaroria.rms.utils.Dialog;
import com.quaroria.rms.utils.Json;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Token {

	/**
	 * Holds the QX01 codes granted to the logged-in operator. Each load replaces the codes of the
	 * operator logged in before.
	 */
	private static Set token = new HashSet<>();

	/**
	 * Must run after PosDM.joUser is set, because the query is keyed by its CZY01. A null result
	 * leaves the set empty.
	 */
	public static void initToken() {

		token.clear();

		RmsHandler rmsHandler = new RmsHandler();
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT QX01 FROM RMS_POSQX WHERE CZY01 = :CZY01");
		JSONObject param = Json.JO();
		param.put("CZY01", PosDM.joUser.getString("CZY01"));
		List list = rmsHandler.queryForList(sql.toString(), param);
		if (list == null) {
			return;
		}
		for (Object o : list)
			token.add(Json.toJO(o).getString("QX01"));
	}

	/**
	 * A missing code shows an error dialog as a side effect, so callers should not repeat the
	 * check just to test it.
	 */
	public static boolean isToken(String num) {
		boolean flag = token.contains(num);
		if (!flag) {
			Dialog.showError(String.format(I18nText.TEXT.tip7, num));
		}
		return token.contains(num);
	}

	public static void requestAuthorization(String num, IToken token) {
		if (isToken(num))
			token.execute();
	}

	/**
	 * Permission codes checked for the main-window function keys. The values are compared as
	 * strings against QX01.
	 */
	public static String MAIN_F1 = "2";

	public static String MAIN_F2 = "3";

	public static String MAIN_F3 = "4";

	public static String MAIN_F4 = "5";

	public static String MAIN_F5 = "6";

	public static String MAIN_F6 = "7";

	public static String MAIN_F7 = "8";

	public static String MAIN_F8 = "9";

	public static String MAIN_F9 = "10";

	public static String MAIN_F11 = "11";

	public static String MAIN_F12 = "12";

	public static String MAIN_Z_F12 = "13";

}
