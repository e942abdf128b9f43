/*
 * Wraps a library PreferenceStore so callers read and write typed key-value settings. There are
 * two ways to get one: a shared default instance, or a fresh wrapper around a named store. Every
 * call that returns the shared instance first rebinds its store from the given context, under a
 * lock on that instance. Each accessor passes straight through to the store methods of the same
 * name. Observers are registered through the store with the application context, not through an
 * instance.
 */
package com.tormerio.commons.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;

import com.tormerio.app.framework.HSApplication;

import net.appcloudbox.common.preference.PreferenceStore;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class HSPreferences
{
    /**
     * Keeps callers on the static factories, so every instance gets its store from one of them.
     */
    private HSPreferences()
    {
    }

    /**
     * 默认的HSPreferences
     */
    public static HSPreferences getDefaultInstance()
    {
        initPreferences(HSApplication.getContext());
        return InstanceHolder.INSTANCE;
    }

    /**
     * 默认的HSPreferences
     */
    public static HSPreferences getInstance(Context context)
    {
        // The caller's context is used only to look up the default store, and it replaces whatever
        // store the shared instance held before.
        initPreferences(context);
        return InstanceHolder.INSTANCE;
    }

    private static void initPreferences(Context context)
    {
        synchronized (InstanceHolder.INSTANCE)
        {
            InstanceHolder.INSTANCE.preferences = PreferenceStore.getDefault(context);
        }
    }

    /**
     * 读取一个指定名字的HSPreferences。
     *
     * @param context
     * @param prefName
     * @return
     */
    public static HSPreferences getNamedInstance(Context context, String prefName)
    {
        // Nothing is cached, so two calls with the same name return two distinct wrappers.
        HSPreferences hsPreferences = new HSPreferences();
        hsPreferences.preferences = PreferenceStore.getNamed(context, prefName);
        return hsPreferences;
    }

    public static void registerObserver(ContentObserver observer, String name, String key)
    {
        PreferenceStore.registerObserver(HSApplication.getContext(), observer, name, key);
    }

    /**
     * 当且仅当preferences文件里存在对应key返回true。
     */
    public boolean contains(String key)
    {
        return preferences.contains(key);
    }

    /**
     * 如果key存在并且当值不为null时候返回true。
     */
    public boolean isSet(String key)
    {
        return preferences.isSet(key);
    }

    /**
     * 移除给定的key。
     *
     * @param key
     */
    public void remove(String key)
    {
        preferences.remove(key);
    }

    public void putString(String key, String value)
    {
        preferences.putString(key, value);
    }

    public void commitString(String key, String value)
    {
        preferences.commitString(key, value);
    }

    public String getString(String key, String def)
    {
        return preferences.getString(key, def);
    }

    public String getStringOrDefault(String key, String def)
    {
        return preferences.getStringOrDefault(key, def);
    }

    public void putInt(String key, int value)
    {
        preferences.putInt(key, value);
    }

    public int getInt(String key, int def)
    {
        return preferences.getInt(key, def);
    }

    public void putLong(String key, long value)
    {
        preferences.putLong(key, value);
    }

    public void commitLong(String key, long value)
    {
        preferences.commitLong(key, value);
    }

    public long getLong(String key, long def)
    {
        return preferences.getLong(key, def);
    }

    public long getLongOrDefault(String key, long def)
    {
        return preferences.getLongOrDefault(key, def);
    }

    public void putFloat(String key, float value)
    {
        preferences.putFloat(key, value);
    }

    public float getFloat(String key, float def)
    {
        return preferences.getFloat(key, def);
    }

    public void putBoolean(String key, boolean value)
    {
        preferences.putBoolean(key, value);
    }

    public void commitBoolean(String key, boolean value)
    {
        preferences.commitBoolean(key, value);
    }

    public boolean getBoolean(String key, boolean def)
    {
        return preferences.getBoolean(key, def);
    }

    public boolean getBooleanOrDefault(String key, boolean def)
    {
        return preferences.getBooleanOrDefault(key, def);
    }

    /**
     * This is null until a factory assigns it, and it is only reassigned for the shared instance.
     */
    private PreferenceStore preferences;

    /**
     * Holder of the HSPreferences instance.
     */
    private static class InstanceHolder
    {
        /**
         * This is created on the first access to the holder, which comes from initPreferences, so
         * it holds no store until that method assigns one.
         */
        private static final HSPreferences INSTANCE = new HSPreferences();
    }
}
