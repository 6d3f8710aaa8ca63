/*
 * Extends JButton with a translate method that reads or seeds the button text in the shared
 * I18nData store.
 */
package com.quaroria.rms.components;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.i18n.I18n;
import com.quaroria.rms.i18n.I18nData;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Json;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class RmsButton extends JButton implements I18n{
	private static final long serialVersionUID = 1L;

	public RmsButton() {
		super();
	}

	public RmsButton(Icon icon) {
		super(icon);
	}

	public RmsButton(String text) {
		super(text);
	}

	public RmsButton(Action a) {
		super(a);
	}

	public RmsButton(String text, Icon icon) {
		super(text, icon);
	}

	/**
	 * Looks up id in the shared data; a JSONException or a missing entry leads to an empty object
	 * being stored. A non-blank stored text replaces the button text. Otherwise the current text
	 * is written back into the entry, so the store records it for later edits.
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
