/*
 * Enum singleton holding the shared translation JSON: its constructor loads the current-language
 * file, and setData swaps in another language's data.
 */
package com.quaroria.rms.i18n;

import com.alibaba.fastjson.JSONObject;

public enum I18nData {
    JSON					// 数据来源
    ;

    private JSONObject i18n;
    private I18nFile file;

    private I18nData() {
        file = new I18nFile();
        i18n = file.getResource();
    }

    public void setData(String lang) {
        I18nFile file = new I18nFile(lang);
        i18n = file.getResource();
    }

    public JSONObject getData() {
        return this.i18n;
    }

    public void saveI18n() {
        file.writeI18nFile();
    }
}
