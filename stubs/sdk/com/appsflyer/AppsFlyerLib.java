// Stand-in of the AppsFlyer attribution SDK: logs each event and token it is handed.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        Log.d("AppsFlyerLib", "getInstance");
        return instance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> values) {
        Log.d("AppsFlyerLib", "trackEvent " + eventName + " " + values);
    }

    public void updateServerUninstallToken(Context context, String token) {
        Log.d("AppsFlyerLib", "updateServerUninstallToken " + token);
    }
}
