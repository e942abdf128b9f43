// Stand-in of the autopilot (remote A/B) service: answers a topic's value a caller set, else the default.
package net.appcloudbox.autopilot;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AutopilotConfig {
    private static final Map<String, Double> values = new HashMap<>();

    public static synchronized double getDoubleToTestNow(String topic, String key, double def) {
        Log.d("AutopilotConfig", "getDoubleToTestNow " + topic + " " + key + " " + def);
        Double value = values.get(topic + "/" + key);
        return value != null ? value : def;
    }

    public static synchronized void setDouble(String topic, String key, double value) {
        Log.d("AutopilotConfig", "setDouble " + topic + " " + key + " " + value);
        values.put(topic + "/" + key, value);
    }
}
