/*
 * Splits a scale barcode starting with 21 into the item part SPMB and an amount JE. JE comes from
 * the last six digits, read as three whole and three decimal digits; other barcodes return an
 * empty object.
 */
package com.quaroria.rms.action.dzc;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.action.Action;
import com.quaroria.rms.utils.Json;

public class OfflineDzc extends Action {

	@Override
	public JSONObject doit(JSONObject jo) {//21480919310250000000173
		JSONObject result=Json.JO();
		String mb=jo.getString("BARCODE");
		String mbToTrim=mb.replaceAll(" ", "");
		String je="";
		String spmb="";
		double dje=0;
		if(mb.startsWith("21")){
			// Spaces are removed first; for example, 21480919310250000000173 gives 000173, so JE
			// is 0.173 and SPMB is 21480919310250000.
			je=mbToTrim.substring(mbToTrim.length()-6);
			String jexs=je.substring(je.length()-3);
			String jezs=je.substring(0,je.length()-3);
			dje=Double.valueOf(jezs+"."+jexs);
			spmb=mbToTrim.substring(0,mbToTrim.length()-6);
			result.put("SPMB", spmb);
			result.put("JE", dje);
		}
		return result;
	}

}
