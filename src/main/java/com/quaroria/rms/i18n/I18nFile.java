/*
 * Reads a language's JSON resource from i18n/<lang>.lng, relative to the working directory, into
 * memory. It writes the in-memory object back out as pretty-printed JSON to i18n/<lang>.lng.bak,
 * so the source file is left untouched. A blank language opens no file and writes nothing, and any
 * open or write failure surfaces as RtException.
 */
package com.quaroria.rms.i18n;

import cn.hutool.core.io.IoUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.config.Constants;
import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Json;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class I18nFile {

    private String lang;
    private JSONObject json;

    public I18nFile() {
        this(Constants.I18N_CURRENT);
    }

    public I18nFile(String lang) {

        this.lang = lang;
        InputStream is = null;

        try {
            if (!Common.isBlank(this.lang)) {
                String langFile = String.format("i18n/%s.lng", lang);
                is = new FileInputStream(langFile);
            }
        } catch (Exception e) {
            throw new RtException(e);
        }

        // With a blank language the stream passed here is null.
        this.json = Json.toJO(is);
    }

    public JSONObject getResource() {
        return json;
    }

    public void writeI18nFile() {
        FileOutputStream os = null;
        try {
            if (!Common.isBlank(lang)) {
                String langFile = String.format("i18n/%s.lng.bak", lang);
                os = new FileOutputStream(langFile);
                // getBytes uses the platform default charset.
                os.write(JSON.toJSONString(json, true).getBytes());
            }
        } catch (Exception e) {
            throw new RtException(e);
        } finally {
            IoUtil.close(os);
        }
    }

}
