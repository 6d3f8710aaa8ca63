/*
 * JLabel subclass whose translate method ties its text to an entry in the shared I18nData store
 * under an id chosen by the caller.
 */
package com.quaroria.rms.components;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.i18n.I18n;
import com.quaroria.rms.i18n.I18nData;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Json;

import javax.swing.Icon;
import javax.swing.JLabel;

public class RmsLabel extends JLabel implements I18n{
	private static final long serialVersionUID = 1L;

	public RmsLabel() {
		super();
	}

	public RmsLabel(String text) {
		super(text);
	}

	public RmsLabel(Icon image) {
		super(image);
	}

	public RmsLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
	}

	public RmsLabel(Icon image, int horizontalAlignment) {
		super(image, horizontalAlignment);
	}

	public RmsLabel(String text, Icon icon, int horizontalAlignment) {
		super(text, icon, horizontalAlignment);
	}

	/**
	 * Uses the same lookup as RmsButton: a missing or unreadable entry becomes an empty object, a
	 * non-blank stored text is applied, and a blank one is filled with the current text. No
	 * I18nUtil.translate call follows, so only the label's own text is handled.
	 */
	@Override
	public void translate(String id) {
		JSONObject jo = null;
		try{
			jo = I18nData.JSON.getData().getJSONObject(id);
		}catch(JSONException e){
		}
		if(jo == null){
			I18nData.JSON.getData().put(id, Json.JO());
			jo = I18nData.JSON.getData().getJSONObject(id);
		}
		String text = jo.getString("text");
		if(!Common.isBlank(text)){
			setText(text);
		}else{
			jo.put("text", getText());
		}
	}

}
