// Replacement for the SDK's AssetConfigReader: the asset it would decode is hidden and not shipped, so it reads nothing and answers an empty map.
package net.appcloudbox.common.utils;

import android.content.res.AssetManager;

import java.util.HashMap;
import java.util.Map;

public class AssetConfigReader
{
    public static Map<String, ?> read(AssetManager assets, String name)
    {
        return new HashMap<String, Object>();
    }
}
