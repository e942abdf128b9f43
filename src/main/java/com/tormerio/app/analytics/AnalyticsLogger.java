package com.tormerio.app.analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsLogger {

    /**
     * A game event in screen/category/action/label/value form, logged under the category's name.
     * No caller passes the two trailing arguments, and nothing reads them.
     */
    public static void logEvent(String screen, String category, String action, String label, Long value,
                                Object unused1, Object unused2) {
        Map<String, String> params = new HashMap<>();
        params.put("screen", screen);
        params.put("action", action);
        params.put("label", label);
        if (value != null) {
            params.put("value", value.toString());
        }
        Analytics.logEvent(category, params);
    }
}
