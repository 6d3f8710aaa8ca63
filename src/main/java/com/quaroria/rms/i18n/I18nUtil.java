/*
 * Applies translations to objects by reflection and maintains the shared data held by I18nData.
 * For each annotated field, the object-form translate builds a key from the caller's id and the
 * annotation value. It overwrites the field from that entry's "text" when present and writes the
 * field's value back into the entry, so the data gains an entry for each String, array or list
 * field it handles. Nested I18n fields recurse with the extended key, while the string-form
 * translate does a flat key lookup.
 */
package com.quaroria.rms.i18n;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.i18n.annotations.I18nRes;
import com.quaroria.rms.utils.Common;
import com.quaroria.rms.utils.Json;

import java.lang.reflect.Field;
import java.util.List;

public class I18nUtil {

    /**
     * Throwing here blocks even reflective instantiation of this static-only class.
     */
    private I18nUtil() {
        throw new RtException("constructor is not permitted.");
    }

    public static void translate(Object object, String id) {
        if (object == null) {
            return;
        }

        // Only this class's own fields are visited, not inherited ones; unannotated ones such as
        // enum constant fields are skipped.
        for (Field field : object.getClass().getDeclaredFields()) {
            try {
                if (field.isAnnotationPresent(I18nRes.class)) {
                    // Access is opened only while this field is handled and restored in the
                    // finally block, which also runs on the continue below.
                    boolean isAccessible = field.isAccessible();
                    if (!isAccessible) {
                        field.setAccessible(true);
                    }
                    try {
                        JSONObject jo = null;

                        I18nRes i18nRes = field.getAnnotation(I18nRes.class);
                        String key = i18nRes.value();
                        if (Common.isBlank(key)) {
                            continue;
                        }

                        // Keys nest by dots, e.g. id I18nText with key OrderNo gives
                        // I18nText.OrderNo.
                        String resid = String.format("%s.%s", id, key);

                        // 字段 String类型
                        if (field.get(object) instanceof String) {
                            // A JSONException, raised when the entry is not an object, is ignored,
                            // and the entry is then replaced by an empty object, dropping its old
                            // value.
                            try {
                                jo = I18nData.JSON.getData().getJSONObject(resid);
                            } catch (JSONException e) {
                            }

                            if (jo == null) {
                                I18nData.JSON.getData().put(resid, Json.JO());
                                jo = I18nData.JSON.getData().getJSONObject(resid);
                            }

                            String value;

                            // A present text wins over the default; an absent one is filled with
                            // the field's current value so the data records it.
                            value = jo.getString("text");
                            if (value != null) {
                                field.set(object, value);
                            } else {
                                jo.put("text", field.get(object));
                            }

                            // 字段 String[]类型
                        } else if (field.get(object) instanceof String[]) {
                            try {
                                jo = I18nData.JSON.getData().getJSONObject(resid);
                            } catch (JSONException e) {
                            }

                            if (jo == null) {
                                I18nData.JSON.getData().put(resid, Json.JO());
                                jo = I18nData.JSON.getData().getJSONObject(resid);
                            }

                            JSONArray ja = null;
                            try {
                                ja = jo.getJSONArray("text");
                            } catch (JSONException e) {
                            }
                            if (ja == null) {
                                jo.put("text", Json.JA());
                                ja = jo.getJSONArray("text");
                            }

                            // The array is changed in place, so field.set below stores the same
                            // reference.
                            String[] value = (String[]) field.get(object);
                            int count = value.length;
                            // Only indices present in both are copied, and blank entries keep
                            // their default; e.g. field {a,b,c} with text [x,""] becomes {x,b,c}.
                            if (count > ja.size()) {
                                count = ja.size();
                            }
                            for (int k = 0; k < count; k++) {
                                if (!Common.isBlank(ja.getString(k))) {
                                    value[k] = ja.getString(k);
                                }
                            }

                            field.set(object, value);

                            // Rebuilding from the field makes the stored array's length match the
                            // field, dropping extra loaded entries and adding missing ones.
                            ja.clear();
                            for (int k = 0; k < value.length; k++) {
                                ja.add(value[k]);
                            }

                            // 字段 List类型
                        } else if (field.get(object) instanceof List) {
                            try {
                                jo = I18nData.JSON.getData().getJSONObject(resid);
                            } catch (JSONException e) {
                            }

                            if (jo == null) {
                                I18nData.JSON.getData().put(resid, Json.JO());
                                jo = I18nData.JSON.getData().getJSONObject(resid);
                            }

                            JSONArray ja = null;
                            try {
                                ja = jo.getJSONArray("text");
                            } catch (JSONException e) {
                            }
                            if (ja == null) {
                                jo.put("text", Json.JA());
                                ja = jo.getJSONArray("text");
                            }

                            @SuppressWarnings("unchecked")
                            List<Object> value = (List<Object>) field.get(object);
                            int count = value.size();
                            if (count > ja.size()) {
                                count = ja.size();
                            }
                            // Unlike the array branch, a String element takes the loaded value
                            // even when it is blank or null, and a list without set support
                            // throws, rethrown as RtException.
                            for (int k = 0; k < count; k++) {
                                if (value.get(k) instanceof String) {
                                    value.set(k, ja.getString(k));
                                }
                            }
                            field.set(object, value);

                            // Only String elements are written back, so others are left out of the
                            // stored array.
                            ja.clear();
                            for (int k = 0; k < value.size(); k++) {
                                if (value.get(k) instanceof String) {
                                    ja.add(value.get(k));
                                }
                            }

                            // 字段 类型 - 实现接口I18n
                        } else if (field.get(object) instanceof I18n) {
                            // The nested object gets the full key as its id, so its own keys
                            // extend it.
                            I18n i18n = (I18n) field.get(object);
                            i18n.translate(resid);
                        }
                    } finally {
                        if (!isAccessible) {
                            field.setAccessible(false);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure stops the loop, leaving earlier fields already translated.
                throw new RtException(e);
            }
        }
    }

    /**
     * Looks up a flat key; when absent or empty it records an empty entry and returns the key
     * itself as the text.
     */
    public static String translate(String id) {
        // getString yields the text form of a non-string value.
        String res = I18nData.JSON.getData().getString(id);
        if (Common.isEmpty(res)) {
            I18nData.JSON.getData().put(id, "");
            return id;
        }

        return res;
    }
}
