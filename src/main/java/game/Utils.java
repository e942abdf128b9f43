/*
 * Static helpers that read the app's package, locale, time zone and screen facts through the
 * application context and return each one as a string. They also open the app's market page.
 */
package game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.tormerio.app.framework.HSApplication;

import java.util.Locale;
import java.util.TimeZone;

/**
 * App, locale and screen facts for reports, and the way to the app's market page.
 */
public class Utils {

	/**
	 * Opens the app's page in a market app, or the web page when no market app answers.
	 */
	public static void jump2market() {
		Context context = HSApplication.getContext();
		String packageName = context.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		// The flag is needed because the activity is started from the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A null result means no installed app handles the market scheme; the same intent is then
		// pointed at the https page instead.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
		}
		context.startActivity(intent);
	}

	public static String getAppName() {
		Context context = HSApplication.getContext();
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Flags of 0 ask for no extra package data; each caller turns NameNotFoundException into
	 * "unknown".
	 */
	private static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
		Context context = HSApplication.getContext();
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	public static String getVersionName() {
		try {
			return getPackageInfo().versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "unknown";
		}
	}

	/**
	 * The int versionCode is returned as a decimal string, such as "12".
	 */
	public static String getVersionCode() {
		try {
			return String.valueOf(getPackageInfo().versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "unknown";
		}
	}

	public static String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	public static String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	public static String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	public static String getScreenSizeString() {
		DisplayMetrics dm = HSApplication.getContext().getResources().getDisplayMetrics();
		// Gives pixels in the current orientation, for example "1080x1920".
		return dm.widthPixels + "x" + dm.heightPixels;
	}
}
