/*
 * Merges every .ini file in the "config" folder under the working directory into one JSONObject,
 * held by a shared instance that is created lazily. builder() builds it on the first call and
 * returns the same one afterwards, while reBuilder() always replaces it. A file that fails to load
 * or convert is skipped.
 */
package com.quaroria.rms.config;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.utils.Json;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

/**
 * <p> Ini文件操作类
 **/
public class WiniConfig {
  /**
   * Starts empty, so a missing config folder leaves an empty configuration rather than null.
   */
  private JSONObject config = Json.JO();

  public static WiniConfig winiConfig = null;

  private WiniConfig() {
    initConfig();
  }

  private void initConfig() {
    String mainDirectory = System.getProperty("user.dir") + System.getProperty("file.separator");
    File folder = new File(mainDirectory + "config");
    if (!folder.exists() || !folder.isDirectory()) {
      return;
    }
    File[] files = folder.listFiles((dir, name) -> name.endsWith(".ini"));
    for (File file : files) {
      Wini ini = null;
      try {
        ini = new Wini(file);
      } catch (IOException e) {
        continue;
      }
      JSONObject iniJson = null;
      try {
        iniJson = Json.toJO(ini);
      } catch (Exception e) {
        continue;
      }
      if (!iniJson.isEmpty()) {
        // putAll overwrites a same-named top-level group merged from an earlier file, so the file
        // that comes later in listFiles order wins.
        config.putAll(iniJson);
      }
    }
  }

  public JSONObject getConfig() {
    return config;
  }

  public JSONObject get(String groupName) {
    return Json.toJO(config.get(groupName));
  }

  /**
   * Files are read only when the instance is first created; later changes on disk are seen only
   * after reBuilder().
   */
  public static WiniConfig builder() {
    if (winiConfig == null) {
      winiConfig = new WiniConfig();
    }
    return winiConfig;
  }

  /**
   * Reads every .ini file again and replaces the instance builder() returns.
   */
  public static WiniConfig reBuilder() {
    winiConfig = new WiniConfig();
    return winiConfig;
  }

}
