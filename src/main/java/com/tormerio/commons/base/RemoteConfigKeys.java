/*
 * Reads a configuration map from the app's assets the first time a getter needs it, then keeps it.
 * Each getter looks up a nested string under "libCommons" in that map. The lookup path is section,
 * then key: RemoteConfig for the plist server values, IPLocaleManager for the locale server
 * values.
 */
package com.tormerio.commons.base;

import com.tormerio.app.framework.HSApplication;

import java.util.Map;

import net.appcloudbox.common.utils.AssetConfigReader;
import net.appcloudbox.common.utils.MapUtils;

public class RemoteConfigKeys
{
    /**
     * This is volatile so a map published inside the lock is fully visible to threads that take
     * the unlocked fast path.
     */
    private static volatile Map<String, ?> configMap;

    /**
     * 从assets读取配置文件（只读一次）
     */
    private static Map<String, ?> loadConfigMap()
    {
        // The first check skips the lock once the map is loaded.
        if (configMap == null)
        {
            synchronized (RemoteConfigKeys.class)
            {
                // This is checked again because another thread may have loaded the map while this
                // one waited for the lock. If the read yields null, the next call reads the assets
                // again.
                if (configMap == null)
                {
                    long systemCurrentTimeMillis = System.currentTimeMillis();
                    configMap = AssetConfigReader.read(HSApplication.getContext().getAssets(), "9d4b749d32898add");
                    // Logs how many milliseconds the asset read took. The leading empty string
                    // turns the long into text.
                    Logger.info("LibStorageUtils", "" + (System.currentTimeMillis() - systemCurrentTimeMillis));
                }
            }
        }
        return configMap;
    }

    public static String getRemoteConfigStorageName()
    {
        // The looked-up value is appended as text, so a null would become the literal
        // "remoteconfig_null".
        return "remoteconfig_" + MapUtils.getString(loadConfigMap(), "libCommons", "RemoteConfig", "PlistServerSigKey");
    }

    public static String getPlistServerHashKey()
    {
        return MapUtils.getString(loadConfigMap(), "libCommons", "RemoteConfig", "PlistServerHashKey");
    }

    public static String getPlistServerEncryptionKey()
    {
        return MapUtils.getString(loadConfigMap(), "libCommons", "RemoteConfig", "PlistServerEncryptionKey");
    }

    public static String getPlistServerEncryptionKeyVersion()
    {
        return MapUtils.getString(loadConfigMap(), "libCommons", "RemoteConfig", "PlistServerEncryptionKeyVersion");
    }

    public static String getIPLocaleServerUrl()
    {
        return MapUtils.getString(loadConfigMap(), "libCommons", "IPLocaleManager", "IPLocaleServerURL");
    }

    public static String getIPLocaleKey()
    {
        return MapUtils.getString(loadConfigMap(), "libCommons", "IPLocaleManager", "IPLocaleKey");
    }
}
