/*
 * Converts recursively. toMap walks an object's keys and toList walks an array by index, and both
 * hand each value to toValue, which calls back into them. Nested objects and arrays at any depth
 * therefore become HashMaps and ArrayLists.
 */
package ru.renlavex.guestforvk.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns org.json trees into HashMaps and ArrayLists; numbers stay as org.json gives them.
 */
public class JsonUtils {

    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        // An alias of toMap, kept so both names give the same result.
        return toMap(json);
    }

    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        // A HashMap keeps no key order, so the JSON's field order is lost.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toValue(array.get(i)));
        }
        return list;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
