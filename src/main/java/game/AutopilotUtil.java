package game;

import java.math.BigDecimal;

import net.appcloudbox.autopilot.AutopilotConfig;

/**
 * Values of the remote A/B (autopilot) service's topics.
 */
public class AutopilotUtil {

	/**
	 * The topic's value as a plain number string ("1", not "1.0"), or the default when the
	 * service has none.
	 */
	public static String getAutopilotDoubleInTopic(String topic, String key, String defaultValue) {
		double value = AutopilotConfig.getDoubleToTestNow(topic, key, Double.parseDouble(defaultValue));
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}
}
