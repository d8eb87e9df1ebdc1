/* Stand-in for the host's API, written for this data-compare plug-in (see README). */
package org.jkiss.dbeaver.model.data.json;

import java.util.List;
import java.util.Map;

public class JSONUtils {
    private JSONUtils() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getObject(Map<String, Object> map, String name) {
        return map.get(name) instanceof Map<?, ?> object ? (Map<String, Object>) object : Map.of();
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getObjectList(Map<String, Object> map, String name) {
        return map.get(name) instanceof List<?> list ? (List<Map<String, Object>>) list : List.of();
    }

    public static List<String> getStringList(Map<String, Object> map, String name) {
        return map.get(name) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    public static String getString(Map<String, Object> map, String name) {
        Object value = map.get(name);
        return value == null ? null : value.toString();
    }
}
