// Replacement for the SDK's CommonLogger: writes to android.util.Log; debug lines only in debuggable builds.
package net.appcloudbox.common.utils;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class CommonLogger
{
    private static final String TAG = "CommonLogger";

    public static void log(String msg)
    {
        log(TAG, msg);
    }

    public static void log(String tag, String msg)
    {
        d(tag, msg);
    }

    public static void d(String tag, String msg)
    {
        if (isDebugging())
        {
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg)
    {
        d(tag, msg);
    }

    public static void info(String tag, String msg)
    {
        Log.i(tag, msg);
    }

    public static void error(String msg)
    {
        Log.e(TAG, msg);
    }

    /**
     * Needs no context: false while no application exists yet.
     */
    public static boolean isDebugging()
    {
        Application app;
        try
        {
            app = ActivityThread.currentApplication();
        }
        catch (RuntimeException e)
        {
            // Robolectric, between two tests, has no application thread at all.
            app = null;
        }
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebugEnabled()
    {
        return isDebugging();
    }
}
