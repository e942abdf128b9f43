/*
 * Puts one key/value pair in a map and logs it through Analytics.logEvent.
 */
package com.tormerio.app.analytics;

import java.util.HashMap;
import java.util.Map;

public class EventLogger {

    /**
     * One event carrying one parameter.
     */
    public static void logEvent(String eventName, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        Analytics.logEvent(eventName, params);
    }
}
