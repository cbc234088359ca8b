package com.cyvetro.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between org.json values and plain Java collections.
 */
public class JsonHelper {

    /**
     * Nested arrays become ArrayList and nested objects become Map<String, Object>, at any depth.
     * Strings, numbers, booleans and JSONObject.NULL are kept as they are.
     */
    public static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.opt(i)));
        }
        return list;
    }

    /**
     * A JSON array holding the given strings in order.
     */
    public static JSONArray toJsonArr(String... values) {
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        return array;
    }

    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                map.put(key, fromJson(object.get(key)));
            } catch (JSONException e) {
                // the key comes from the object itself, so get() always finds it
                throw new RuntimeException(e);
            }
        }
        return map;
    }

    private static Object fromJson(Object value) {
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        } else if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        return value;
    }
}
