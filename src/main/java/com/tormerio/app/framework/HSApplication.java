package com.tormerio.app.framework;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.tormerio.app.alerts.RateAlert;

import game.Utils;

import java.util.UUID;

/**
 * The application: keeps the context, the installation id and the first and previous launches'
 * versions, follows the activity in front for the rate alert, and initialises WorkManager so that
 * a worker or receiver waking the app finds it.
 */
public class HSApplication extends Application {

    private static final String PREFS_NAME = "hs_application";
    private static final String KEY_INSTALLATION_UUID = "installation_uuid";
    private static final String KEY_FIRST_VERSION_NAME = "first_launch_version_name";
    private static final String KEY_LAST_VERSION_NAME = "last_launch_version_name";

    private static Context context;
    private static LaunchInfo firstLaunchInfo;
    private static LaunchInfo lastLaunchInfo;

    public static class LaunchInfo {
        public final String versionName;

        LaunchInfo(String versionName) {
            this.versionName = versionName;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        RateAlert.init(this);
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String versionName = Utils.getVersionName();
        // On the first launch both infos are this launch's.
        firstLaunchInfo = new LaunchInfo(sp.getString(KEY_FIRST_VERSION_NAME, versionName));
        lastLaunchInfo = new LaunchInfo(sp.getString(KEY_LAST_VERSION_NAME, versionName));
        sp.edit().putString(KEY_FIRST_VERSION_NAME, firstLaunchInfo.versionName)
                .putString(KEY_LAST_VERSION_NAME, versionName).apply();
        // A host that creates the application more than once in one process keeps the first
        // WorkManager, which refuses a second initialisation.
        if (WorkManagerImpl.getInstance() == null) {
            WorkManager.initialize(this, new Configuration.Builder().build());
        }
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized String getInstallationUUID() {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String uuid = sp.getString(KEY_INSTALLATION_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(KEY_INSTALLATION_UUID, uuid).apply();
        }
        return uuid;
    }

    public static LaunchInfo getFirstLaunchInfo() {
        return firstLaunchInfo;
    }

    public static LaunchInfo getLastLaunchInfo() {
        return lastLaunchInfo;
    }
}
