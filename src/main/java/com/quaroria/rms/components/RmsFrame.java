/*
 * JFrame subclass that keys its translation by its runtime simple class name. translate sets or
 * seeds the title in I18nData, then passes the frame to I18nUtil.translate under the same key.
 */
package com.quaroria.rms.components;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.i18n.I18n;
import com.quaroria.rms.i18n.I18nData;
import com.quaroria.rms.i18n.I18nUtil;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Json;

import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;

import javax.swing.JFrame;

public class RmsFrame extends JFrame implements I18n{
	private static final long serialVersionUID = 1L;

	public RmsFrame() throws HeadlessException {
		super();
	}

	public RmsFrame(GraphicsConfiguration gc) {
		super(gc);
	}

	public RmsFrame(String title, GraphicsConfiguration gc) {
		super(title, gc);
	}

	public RmsFrame(String title) throws HeadlessException {
		super(title);
	}
	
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
		String title = jo.getString("title");
		if(!Common.isBlank(title)){
			setTitle(title);
		}else{
			jo.put("title", getTitle());
		}
		I18nUtil.translate(this, id);
		
	}

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		String classSimpleName = getClass().getSimpleName();
		translate(classSimpleName);
	}

}
