// Replacement for the SDK's PreferenceStore, on SharedPreferences: put* applies, commit* commits, observers hear their key change.
package net.appcloudbox.common.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;

import java.util.ArrayList;
import java.util.List;

public class PreferenceStore
{
    // SharedPreferences keeps its listeners weakly, so they are kept here.
    private static final List<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new ArrayList<>();

    private final SharedPreferences prefs;

    private PreferenceStore(SharedPreferences prefs)
    {
        this.prefs = prefs;
    }

    public static PreferenceStore getDefault(Context context)
    {
        return getNamed(context, context.getPackageName() + "_preferences");
    }

    public static PreferenceStore getNamed(Context context, String name)
    {
        return new PreferenceStore(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public static void registerObserver(Context context, final ContentObserver observer, String name, final String key)
    {
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String changed)
            {
                if (key.equals(changed))
                {
                    observer.dispatchChange(false, null);
                }
            }
        };
        synchronized (listeners)
        {
            listeners.add(listener);
        }
        context.getSharedPreferences(name, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
    }

    public boolean contains(String key)
    {
        return prefs.contains(key);
    }

    public boolean isSet(String key)
    {
        return prefs.getAll().get(key) != null;
    }

    public void remove(String key)
    {
        prefs.edit().remove(key).apply();
    }

    public void putString(String key, String value)
    {
        prefs.edit().putString(key, value).apply();
    }

    public void commitString(String key, String value)
    {
        prefs.edit().putString(key, value).commit();
    }

    public String getString(String key, String def)
    {
        return prefs.getString(key, def);
    }

    public String getStringOrDefault(String key, String def)
    {
        return getString(key, def);
    }

    public void putInt(String key, int value)
    {
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int def)
    {
        return prefs.getInt(key, def);
    }

    public void putLong(String key, long value)
    {
        prefs.edit().putLong(key, value).apply();
    }

    public void commitLong(String key, long value)
    {
        prefs.edit().putLong(key, value).commit();
    }

    public long getLong(String key, long def)
    {
        return prefs.getLong(key, def);
    }

    public long getLongOrDefault(String key, long def)
    {
        return getLong(key, def);
    }

    public void putFloat(String key, float value)
    {
        prefs.edit().putFloat(key, value).apply();
    }

    public float getFloat(String key, float def)
    {
        return prefs.getFloat(key, def);
    }

    public void putBoolean(String key, boolean value)
    {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void commitBoolean(String key, boolean value)
    {
        prefs.edit().putBoolean(key, value).commit();
    }

    public boolean getBoolean(String key, boolean def)
    {
        return prefs.getBoolean(key, def);
    }

    public boolean getBooleanOrDefault(String key, boolean def)
    {
        return getBoolean(key, def);
    }
}
