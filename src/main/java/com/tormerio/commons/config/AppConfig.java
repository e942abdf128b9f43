/*
 * Every getter goes through config(), which loads and converts the whole asset on first use and
 * caches it. Nested objects become HashMaps, arrays become ArrayLists and JSON null becomes Java
 * null, so MapUtils can walk plain collections along the path.
 */
package com.tormerio.commons.config;

import com.tormerio.app.framework.HSApplication;

import net.appcloudbox.common.utils.MapUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The app's settings: the asset app_config.json, read once on first use into HashMaps and
 * ArrayLists, and looked up by path ("Application", "shop", "consumable").
 */
public class AppConfig
{
    private static final String ASSET_NAME = "app_config.json";

    /**
     * Null until the first successful read; only config() assigns it.
     */
    private static Map<String, Object> config;

    public static String getString(String... path)
    {
        return MapUtils.getString(config(), path);
    }

    /**
     * def is returned whenever MapUtils.getString gives null for the path.
     */
    public static String optString(String def, String... path)
    {
        String value = MapUtils.getString(config(), path);
        return value == null ? def : value;
    }

    public static int getInt(int def, String... path)
    {
        return MapUtils.getInt(config(), def, path);
    }

    /**
     * Empty, never null, when the path holds no list.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(String... path)
    {
        List<?> list = MapUtils.getList(config(), path);
        // The cast checks no elements; a wrong T fails only where an element is read.
        return list == null ? new ArrayList<T>() : (List<T>) list;
    }

    /**
     * A copy in a HashMap, as callers cast and change it; empty, never null, when the path holds no map.
     */
    public static Map<String, ?> getMap(String... path)
    {
        Map<String, ?> map = MapUtils.getMap(config(), path);
        return map == null ? new HashMap<String, Object>() : new HashMap<String, Object>(map);
    }

    /**
     * synchronized so that two first callers don't both read and parse the asset. Later calls
     * return the cached map.
     */
    private static synchronized Map<String, Object> config()
    {
        if (config == null)
        {
            try (InputStream in = HSApplication.getContext().getAssets().open(ASSET_NAME))
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                }
                // The whole tree is converted before the assignment, so a JSONException leaves
                // config null and the next call tries again.
                config = toMap(new JSONObject(out.toString("UTF-8")));
            }
            catch (IOException | JSONException e)
            {
                // Read and parse errors become an unchecked exception thrown to whichever getter
                // called first.
                throw new IllegalStateException("cannot read " + ASSET_NAME, e);
            }
        }
        return config;
    }

    private static HashMap<String, Object> toMap(JSONObject json) throws JSONException
    {
        HashMap<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException
    {
        if (value instanceof JSONObject)
        {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray)
        {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++)
            {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSON null becomes Java null; strings, numbers and booleans are kept as JSONObject gave
        // them.
        return value == JSONObject.NULL ? null : value;
    }
}
