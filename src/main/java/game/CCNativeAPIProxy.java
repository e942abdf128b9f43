package game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.config.AppConfig;

/**
 * Settings by dotted path, and the network state, for the reports.
 */
public class CCNativeAPIProxy {

	/**
	 * The setting as a String, "" when absent.
	 */
	public static String getConfigString(String path) {
		return AppConfig.optString("", path.split("\\."));
	}

	/**
	 * The setting as "true" or "false", the default when absent.
	 */
	public static String getConfigBoolean(String path, String defaultValue) {
		return AppConfig.optString(defaultValue, path.split("\\."));
	}

	/**
	 * The current connection's kind: "wifi", "mobile", "other", or "none".
	 */
	public static String networkStatus() {
		ConnectivityManager cm = (ConnectivityManager) HSApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return "wifi";
			case ConnectivityManager.TYPE_MOBILE:
				return "mobile";
			default:
				return "other";
		}
	}
}
