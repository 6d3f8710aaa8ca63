/*
 * JDialog subclass that translates itself on every setVisible call, using its runtime simple class
 * name as the key into the shared I18nData store. translate applies a stored non-blank title or
 * seeds the store with the current one, then hands the dialog to I18nUtil.translate under the same
 * id. The constructors only forward to JDialog.
 */
package com.quaroria.rms.components;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.i18n.I18n;
import com.quaroria.rms.i18n.I18nData;
import com.quaroria.rms.i18n.I18nUtil;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Json;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.JDialog;

public class RmsDialog extends JDialog implements I18n{
	private static final long serialVersionUID = 1L;

	public RmsDialog() {
		super();
	}

	public RmsDialog(Frame owner) {
		super(owner);
	}

	public RmsDialog(Dialog owner) {
		super(owner);
	}

	public RmsDialog(Window owner) {
		super(owner);
	}

	public RmsDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}

	public RmsDialog(Frame owner, String title) {
		super(owner, title);
	}

	public RmsDialog(Dialog owner, boolean modal) {
		super(owner, modal);
	}

	public RmsDialog(Dialog owner, String title) {
		super(owner, title);
	}

	public RmsDialog(Window owner, ModalityType modalityType) {
		super(owner, modalityType);
	}

	public RmsDialog(Window owner, String title) {
		super(owner, title);
	}

	public RmsDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public RmsDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public RmsDialog(Window owner, String title, ModalityType modalityType) {
		super(owner, title, modalityType);
	}

	public RmsDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
	}

	public RmsDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
	}

	public RmsDialog(Window owner, String title, ModalityType modalityType, GraphicsConfiguration gc) {
		super(owner, title, modalityType, gc);
	}
	
	@Override
	public void translate(String id) {
		JSONObject jo = null;
		try{
			// A JSONException from the lookup is swallowed and treated like a missing entry, which
			// is then replaced with an empty object.
			jo = I18nData.JSON.getData().getJSONObject(id);
		}catch(JSONException e){
		}
		if(jo == null){
			// Reading the entry back after put yields the object stored under id, so later puts on
			// jo change the shared data.
			I18nData.JSON.getData().put(id, Json.JO());
			jo = I18nData.JSON.getData().getJSONObject(id);
		}
		String title = jo.getString("title");
		if(!Common.isBlank(title)){
			setTitle(title);
		}else{
			// A blank stored title is filled with the current one, so the data now holds a title
			// for this id.
			jo.put("title", getTitle());
		}
		I18nUtil.translate(this, id);
	}
	
	@Override
	public void setVisible(boolean b) {
		String classSimpleName = getClass().getSimpleName();
		translate(classSimpleName);
		super.setVisible(b);
	}

}
