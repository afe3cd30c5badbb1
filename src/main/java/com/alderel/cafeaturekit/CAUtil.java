/*
 * Small string, byte and JSON helpers: UTF-8 and Base64 conversion without line breaks, lowercase
 * hex, and a deep conversion of org.json trees into plain Java maps and lists.
 */
package com.alderel.cafeaturekit;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CAUtil {
    private CAUtil() { }

    public static boolean isEmpty(String string) {
        // Null and "" are both empty; a string of spaces is not.
        return string == null || string.length() == 0;
    }

    public static boolean hasValue(String string) {
        return !isEmpty(string);
    }

    public static byte[] dataFromString(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }

    public static String stringFromData(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] dataFromBase64String(String string) {
        return Base64.decode(string, Base64.NO_WRAP);
    }

    public static String base64StringFromData(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String hexStringFromData(byte[] data) {
        // Two hex digits per byte, so the final length is known up front.
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking with 0xff turns a negative byte into 0..255, so -1 prints as "ff" rather
            // than a sign-extended "ffffffff".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    public static Map<String, Object> mapFromJSONObject(JSONObject jsonObject) {
        HashMap<String, Object> map = new HashMap<>();
        // A null object gives an empty, mutable map rather than null.
        if (jsonObject == null) {
            return map;
        }
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJSONValue(jsonObject.opt(key)));
        }
        return map;
    }

    /**
     * Recurses through nested values: objects become maps, arrays become lists, and strings,
     * numbers and booleans pass through unchanged.
     */
    private static Object fromJSONValue(Object value) {
        if (value instanceof JSONObject) {
            return mapFromJSONObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJSONValue(array.opt(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null, so a key with a JSON null is present in the map with
        // a null value.
        return value == JSONObject.NULL ? null : value;
    }
}
