/*
 * Loads a JSON configuration from a file path, a File or a ready JSONObject, and reads typed
 * values either from a top-level key or from a key inside a named section object. The section
 * getters check the section first and fall back to null for objects, bytes and strings, false for
 * booleans and zero for numbers. The top-level getters go straight to the JSONObject, whose
 * primitive value methods give false or zero for an absent key.
 */
package com.quaroria.rms.config;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.log.RtLogger;
import com.quaroria.rms.utils.Json;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * <p>
 * Json配置操作类
 **/
public class JsonConfig {

  /**
   * Every getter dereferences this field, so if it is null each of them throws
   * NullPointerException.
   */
  private JSONObject json;

  public JsonConfig(String fileName) {
    InputStream is = null;
    // If opening the file fails, the exception is only logged and is stays null, so Json.toJO
    // below is handed a null stream.
    try {
      is = new FileInputStream(fileName);
    } catch (Exception e) {
      RtLogger.error(this,e);
    }
    json = Json.toJO(is);
  }

  public JsonConfig(File file) {
    InputStream is = null;
    try {
      is = new FileInputStream(file);
    } catch (Exception e) {
      RtLogger.error(this,e);
    }
    json = Json.toJO(is);
  }

  public JsonConfig(JSONObject json) {
    this.json = json;
  }

  public JSONObject getConfig() {
    return json;
  }

  public void setConfig(JSONObject json) {
    this.json = json;
  }

  /**
   * A missing section yields a new empty object rather than null, so callers can chain get calls
   * without a null check.
   */
  public JSONObject getConfig(String section) {
    JSONObject jo = json.getJSONObject(section);
    if (jo != null) {
      return jo;
    }
    return Json.JO();
  }

  public Object getObject(String key) {
    return json.get(key);
  }

  /**
   * A missing section and a missing key inside a present section both return null, so callers
   * cannot tell them apart.
   */
  public Object getObject(String section, String key) {
    JSONObject jo = json.getJSONObject(section);
    if (jo != null) {
      return jo.get(key);
    }
    return null;
  }

  public byte[] getBytes(String key) {
    return json.getBytes(key);
  }

  public byte[] getBytes(String section, String key) {
    JSONObject jo = json.getJSONObject(section);
    if (jo != null) {
      return jo.getBytes(key);
    }
    return null;
  }

  public String getString(String key) {
    return json.getString(key);
  }

  public String getString(String section, String key) {
    JSONObject jo = json.getJSONObject(section);
    if (jo != null) {
      return jo.getString(key);
    }
    return null;
  }

  public boolean getBool(String key) {
    return json.getBooleanValue(key);
  }

  public boolean getBool(String section, String key) {
    JSONObject jo = json.getJSONObject(section);
    if (jo != null) {
      return jo.getBooleanValue(key);
    }
    return false;
  }

  public int getInt(String key) {
    return json.getIntValue(key);
  }

  /**
   * A missing section returns 0, the same value getIntValue gives for an absent key, so zero can't
   * be told from "not configured".
   */
  public int getInt(String section, String key) {
    JSONObject jo = json.getJSONObject(section);
    if (jo != null) {
      return jo.getIntValue(key);
    }
    return 0;
  }

  public long getLong(String key) {
    return json.getLongValue(key);
  }

  public long getLong(String section, String key) {
    JSONObject jo = json.getJSONObject(section);
    if (jo != null) {
      return jo.getLongValue(key);
    }
    return 0L;
  }

  public float getFloat(String key) {
    return json.getFloatValue(key);
  }

  public float getFloat(String section, String key) {
    JSONObject jo = json.getJSONObject(section);
    if (jo != null) {
      return jo.getFloatValue(key);
    }
    return 0f;
  }

  public double getDouble(String key) {
    return json.getDoubleValue(key);
  }

  public double getDouble(String section, String key) {
    JSONObject jo = json.getJSONObject(section);
    if (jo != null) {
      return jo.getDoubleValue(key);
    }
    return 0.0;
  }
}
