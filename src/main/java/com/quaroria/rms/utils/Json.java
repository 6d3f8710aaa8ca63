/*
 * Converts strings, streams, ini files and other objects into fastjson objects and arrays. The
 * Object overloads dispatch by type: a JSON container passes through, a String goes to the parsing
 * overload, and anything else goes through JSON.toJSON. When that result is the other kind of
 * container, an empty one is returned instead. The stream overloads read all bytes through read,
 * and they log and swallow any failure, returning an empty container.
 */
package com.quaroria.rms.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.exception.RtException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.ini4j.Wini;

/**
 * fastjson helpers: a null or blank input gives an empty container, a JSON object or array is
 * returned as the same instance.
 */
public class Json {

    private Json() {
        throw new RtException("constructor is not permitted.");
    }

    public static JSONObject JO() {
        // true makes the object keep insertion order, so JSON written back out keeps the order its
        // keys were added in.
        return new JSONObject(true);
    }

    public static JSONArray JA() {
        return new JSONArray();
    }

    public static JSONObject toJO(String s) {
        if (Common.isBlank(s)) {
            return JO();
        }
        // Malformed text throws fastjson's JSONException here; only the stream overloads catch it.
        JSONObject jo = JSON.parseObject(s);
        // Guards against the parser returning null instead of an object.
        return jo == null ? JO() : jo;
    }

    public static JSONObject toJO(InputStream is) {
        try {
            return toJO(read(is));
        } catch (Exception e) {
            Log.error(e);
            return JO();
        }
    }

    public static JSONObject toJO(Wini ini) {
        // The cast is needed: without it the call would resolve to this same overload and recurse
        // forever.
        return toJO((Object) ini);
    }

    public static JSONObject toJO(Object o) {
        if (o == null) {
            return JO();
        }
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        if (o instanceof String) {
            return toJO((String) o);
        }
        Object json = JSON.toJSON(o);
        // A value that serializes to an array, such as a List, gives an empty object here.
        return json instanceof JSONObject ? (JSONObject) json : JO();
    }

    public static JSONArray toJA(String s) {
        if (Common.isBlank(s)) {
            return JA();
        }
        JSONArray ja = JSON.parseArray(s);
        return ja == null ? JA() : ja;
    }

    public static JSONArray toJA(InputStream is) {
        try {
            return toJA(read(is));
        } catch (Exception e) {
            Log.error(e);
            return JA();
        }
    }

    public static JSONArray toJA(Object o) {
        if (o == null) {
            return JA();
        }
        if (o instanceof JSONArray) {
            return (JSONArray) o;
        }
        if (o instanceof String) {
            return toJA((String) o);
        }
        Object json = JSON.toJSON(o);
        return json instanceof JSONArray ? (JSONArray) json : JA();
    }

    public static boolean isJO(String s) {
        try {
            // Parse errors give false rather than throwing; "[1]" gives false here but true in
            // isJA.
            return !Common.isBlank(s) && JSON.parse(s) instanceof JSONObject;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isJA(String s) {
        try {
            return !Common.isBlank(s) && JSON.parse(s) instanceof JSONArray;
        } catch (Exception e) {
            return false;
        }
    }

    public static String toJson(Object o) {
        return JSON.toJSONString(o);
    }

    /**
     * Deep copy: changes to the copy's objects do not reach the original.
     */
    public static JSONArray cloneJA(JSONArray ja) {
        // Round-tripping through text builds new nested objects, which is what makes the copy
        // deep.
        return ja == null ? JA() : toJA(ja.toJSONString());
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; a null stream gives null.
     */
    private static String read(InputStream is) throws Exception {
        if (is == null) {
            return null;
        }
        // The caller's stream is closed here as well.
        try (InputStream in = is) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
