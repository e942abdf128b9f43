// Replacement for the SDK's MapUtils: path look-ups in nested maps (the default or null where a step is missing or of another type).
package net.appcloudbox.common.utils;

import java.util.List;
import java.util.Map;

public class MapUtils
{
    private static Object find(Map<?, ?> map, String... path)
    {
        Object value = map;
        for (String step : path)
        {
            if (!(value instanceof Map))
            {
                return null;
            }
            value = ((Map<?, ?>) value).get(step);
        }
        return value;
    }

    public static String getString(Map<?, ?> map, String... path)
    {
        Object value = find(map, path);
        return value instanceof String || value instanceof Number || value instanceof Boolean ? value.toString() : null;
    }

    public static int getInt(Map<?, ?> map, int def, String... path)
    {
        Object value = find(map, path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public static float getFloat(Map<?, ?> map, float def, String... path)
    {
        Object value = find(map, path);
        return value instanceof Number ? ((Number) value).floatValue() : def;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, ?> getMap(Map<?, ?> map, String... path)
    {
        Object value = find(map, path);
        return value instanceof Map ? (Map<String, ?>) value : null;
    }

    public static List<?> getList(Map<?, ?> map, String... path)
    {
        Object value = find(map, path);
        return value instanceof List ? (List<?>) value : null;
    }
}
