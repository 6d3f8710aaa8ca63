/*
 * Serves the page's script, which reaches this object as javaUtils: translated text, the ad
 * interval and ad texts from Constants, and the image files under ad/images as objects whose src
 * is a file URI.
 */
package com.quaroria.rms.forms.screen;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.i18n.I18nUtil;
import com.quaroria.rms.utils.Json;

import java.io.File;

public class WebViewUtils {

	public String translate(String name){
		return I18nUtil.translate(name);
	}
	
	public long adTime(){
		return Constants.AD_TIME;
	}
	
	public JSONArray adImages(){
		JSONArray ja = Json.JA();
		File folder = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "ad/images");
		File[] files = folder.listFiles();
		// listFiles gives null when the folder is missing or cannot be read, which yields an empty
		// array.
		if(files == null) return ja;
		for(File f : files){
			// Any name ending in .png, .jpg, .jpeg or .bmp, in any case.
			if(f.isFile() && f.getName().matches("(?i).*\\.(png|jpg|jpeg|bmp)")){
				JSONObject o = Json.JO();
				o.put("src", f.toURI().toString());
				ja.add(o);
			}
		}
		return ja;
	}
	
	public JSONArray adText(){
		return Json.toJA(Constants.AD_TEXT);
	}
	
}
