/*
 * Bridges org.json and plain collections. fromJson flattens parsed answers into maps and lists for
 * bean setters, and toJson turns request parameters back into org.json values for bodies and query
 * strings. Both recurse through nested objects and arrays.
 */
package com.galdano.android.remoting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between org.json values and plain Java values: objects become HashMaps, arrays become
 * ArrayLists and JSON null becomes null.
 */
public class JsonUtil {

    public static Map<String, Object> fromJson(JSONObject json) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is converted recursively, so nested objects become nested HashMaps.
            map.put(key, fromJsonValue(json.opt(key)));
        }
        return map;
    }

    public static List<Object> fromJson(JSONArray json) {
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < json.length(); i++) {
            list.add(fromJsonValue(json.opt(i)));
        }
        return list;
    }

    private static Object fromJsonValue(Object value) {
        if (value instanceof JSONObject) {
            return fromJson((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return fromJson((JSONArray) value);
        }
        // JSON null becomes Java null, so a key holding null stays in the map with a null value
        // instead of being dropped. Strings, numbers and booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Maps become JSONObjects, collections JSONArrays, null JSON null. Strings, numbers,
     * booleans and JSONObjects stay as they are; any other object is written as its toString().
     */
    public static Object toJson(Object value) throws JSONException {
        if (value == null) {
            // JSONObject.NULL is returned instead of null because JSONObject.put with a null value
            // removes the key.
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type become strings; for example {1: [true, null]} becomes {"1":
                // [true, null]}.
                json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return json;
        }
        if (value instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object item : (Collection<?>) value) {
                // put appends, so the array follows the collection's iteration order.
                json.put(toJson(item));
            }
            return json;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof JSONObject) {
            return value;
        }
        return value.toString();
    }
}
