package org.dalvelor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class JSONUtils {

    /**
     * 점으로 구분된 경로의 값을 문자렬로 얻는다.
     *
     * @param json JSON객체
     * @param path 경로 (례: "settings.tncmessage")
     * @return 값의 문자렬, 값이 없거나 null이면 null
     */
    public static String getString(JSONObject json, String path) {
        Object value = get(json, path);
        // Numbers and booleans come back as their text, e.g. 1 gives "1".
        return value != null ? value.toString() : null;
    }

    /**
     * 점으로 구분된 경로의 값을 문자렬로 얻는다.
     *
     * @param json         JSON객체
     * @param path         경로
     * @param defaultValue 값이 없을 때 돌려줄 값
     * @return 값의 문자렬, 값이 없거나 null이면 defaultValue
     */
    public static String getString(JSONObject json, String path, String defaultValue) {
        String value = getString(json, path);
        return value != null ? value : defaultValue;
    }

    /**
     * 점으로 구분된 경로의 배렬을 문자렬목록으로 얻는다.
     *
     * @param json JSON객체
     * @param path 경로 (례: "settings.reasons")
     * @return 문자렬목록, 배렬이 없으면 빈 목록
     */
    public static ArrayList<String> getArrayString(JSONObject json, String path) {
        ArrayList<String> list = new ArrayList<>();
        Object value = get(json, path);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                list.add(item == null || item == JSONObject.NULL ? null : item.toString());
            }
        }
        return list;
    }

    /**
     * Walks the nested objects named by the path. A missing key, a value on the way that is not an
     * object, or JSON null gives null; so does a null json.
     */
    private static Object get(JSONObject json, String path) {
        Object value = json;
        for (String key : path.split("\\.")) {
            if (!(value instanceof JSONObject))
                return null;
            value = ((JSONObject) value).opt(key);
        }
        return value == JSONObject.NULL ? null : value;
    }
}
