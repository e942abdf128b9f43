/*
 * Bridges the Cocos2d-x JavaScript game layer and native Android services. The game calls the
 * public methods here, and native results go back as scripts evaluated on the GL thread through
 * callJS. A lazily created singleton holds the activity set by init, a JS-ready flag with a queue
 * of deferred scripts, and an in-memory buffer of ES events. That buffer is flushed by size, by
 * elapsed time through a main-looper Handler, or on quit and session end. Ad, purchase, email and
 * rate requests are posted to the main thread, and analytics calls forward to Crashlytics,
 * Firebase and AppsFlyer. init must run before any method that touches the activity or Firebase.
 */
package game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.widget.FrameLayout;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormerio.app.alerts.RateAlert;
import com.tormerio.app.analytics.Analytics;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.device.DeviceInfo;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.analytics.publisher.PublisherManager;
import com.tormerio.commons.analytics.publisher.PublisherManager.PublisherData;
import com.tormerio.commons.base.AppSettings;
import com.tormerio.commons.base.DeviceUtils;
import com.tormerio.commons.base.Logger;
import com.tormerio.commons.base.ResultInfo;
import com.tormerio.commons.config.AppConfig;
import com.tormerio.commons.connection.BaseConnection;
import com.tormerio.commons.connection.HttpConnection;
import com.tormerio.commons.connection.http.HttpRequest;
import com.tormerio.iap.IAPManager;
import com.puzzle.word.travel.AppActivity;
import com.puzzle.word.travel.R;

import game.adhelpers.BannerHelper;
import game.adhelpers.ExpressViewHelper;
import game.adhelpers.InterstitialHelper;
import game.adhelpers.RewardVideoHelper;
import game.iap_new.IAPNewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class NativeAPI {

	private static final String TAG = NativeAPI.class.getSimpleName();
	/**
	 *使用Handler缓冲ES事件；
	 * 得到数量*时间两个条件规则都满足的事件缓冲
	 * */
	private static final int MESSAGE_CHECK_ES_EVENT_BUFFER = 0;

	/**
	 * Key names of the JSON object built by getAudienceInfo; the JS side reads these exact
	 * strings.
	 */
	private static final String KEY_APP_VERSION = "app_version";
	private static final String KEY_TIME_ZONE = "time_zone";
	private static final String KEY_DEVICE_MODEL = "device_model";
	private static final String KEY_DEVICE_BRAND = "device_brand";
	private static final String KEY_DEVICE_TYPE = "device_type";
	private static final String KEY_OS_VERSION = "os_version";
	private static final String KEY_USER_ID = "user_id";
	/**
	 * SharedPreferences key under which the generated device UUID is persisted, in the file named
	 * after the package.
	 */
	private static final String KEY_SP_DEVICE_UUID = "device_id";
	private static final String KEY_REGION = "region";
	private static final String KEY_PLATFORM = "platform";

	/**
	 * SharedPreferences key for the random value drawn once per install; esSampling compares it
	 * with the configured rate on every setup.
	 */
	private static final String KEY_SP_ES_SAMPLING_VALUE = "es_sampling_value";
	/**
	 * Cache for getDeviceID, so SharedPreferences is read at most once per process once a
	 * non-empty ID exists.
	 */
	private String deviceId;

	/**
	 * The singleton keeps the activity passed to init for the life of the process.
	 */
	@SuppressLint("StaticFieldLeak")
	private static NativeAPI _instance = null;

	/**
	 * Null until init runs; doCallJS, onAdBanner* and getSafeAreaInsets check for null, while most
	 * other methods assume init already happened.
	 */
	private AppActivity cocos2dxActivity;
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Endpoint that submit posts ES batches to; empty when the config has no
	 * Application.ESReportURL.
	 */
	private String esReportUrl;
	/**
	 * Decided by esSampling; when false, submit skips the network and reports success to JS with
	 * an empty event string.
	 */
	private boolean isEsSampledUser;
	/**
	 * Flush threshold on buffered event count; together with esEventBufferTimeMillis, a value of
	 * zero or less disables buffering, so each batch is sent at once.
	 */
	private int esEventBufferCapacity;
	/**
	 * Maximum age of the oldest buffered event, measured from esBufferTimestamp, before the buffer
	 * is flushed.
	 */
	private long esEventBufferTimeMillis;
	//ES event buffer
	private List<JSONObject> esEventBuffer=new ArrayList<JSONObject>();
	//用来检测Buffering ES Event的 时间超过时间期限(每次清空缓冲区时候计数将清0)
	private long  esBufferTimestamp;
	//用来发送Buffering 的ES信息
	private Handler esHandler=new Handler(Looper.getMainLooper()){
		// Runs on the main looper; the only message it acts on is the delayed buffer check
		// scheduled by logESEventsBuffered.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Re-enters logESEventsBuffered with no new events, so the age test there decides
			// whether the buffer is flushed.
			if (msg.what==MESSAGE_CHECK_ES_EVENT_BUFFER ) {
				checkESEventBuffer();
			}
		}
	};

	/**
	 * False until the JS side calls onJSInitied; while false, callJS either queues the script or
	 * drops it and logs a JS_Not_Ready event.
	 */
	private boolean isJSReady = false;
	/**
	 * Scripts deferred while JS was not ready; they are replayed in insertion order ahead of the
	 * first script sent after readiness.
	 */
	private List<Runnable> pendingJSCalls = new ArrayList<>();
	/**
	 * Main-thread handler used by runOnUiThread, so calls from the GL or JS thread reach Android
	 * UI and ad APIs on the main thread.
	 */
	private Handler mainHandler =new Handler(Looper.getMainLooper());
	/**
	 * Double-checked lazy creation; the constructor reads app config and SharedPreferences through
	 * HSApplication, so the application context must exist before the first call.
	 */
	public static NativeAPI sharedInstance(){
		if (_instance == null){
			synchronized (NativeAPI.class){
				if (_instance == null){
					_instance = new NativeAPI();
				}
			}
		}
		return _instance;
	}

	/**
	 * Always posts, even when already on the main thread, so the runnable runs after the current
	 * call returns rather than inline.
	 */
	public void runOnUiThread(Runnable run){
		mainHandler.post(run);
	}

	/**
	 * ES policy and sampling are read here once and again on each configChanged.
	 */
	private NativeAPI(){
		setupESUrlAndPolicy();
	}

	/**
	 * Must be called with the game activity before any JS call is evaluated, because doCallJS does
	 * nothing while the activity is null.
	 */
	public void init(AppActivity app)  {
		cocos2dxActivity = app;
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(cocos2dxActivity);
		RewardVideoHelper.getInstance().setPlacementActivity(cocos2dxActivity);
	}

	Context getContext(){
		return cocos2dxActivity;
	}

	public void showQuitApplicationWarning() {
		cocos2dxActivity.showQuitApplicationWarning();
	}

	/**
	 * Only flushes buffered ES events so they are not lost if the user confirms the quit.
	 */
	public void showQuitApplicationDialog() {
		flushESEventBuffer();
	}

	/**
	 * Flushes before quitting because buffered events live only in memory.
	 */
	public void quitApplication() {
		flushESEventBuffer();
		cocos2dxActivity.QuitApp();
	}

	/**
	 * The (method, key, value) overload wraps the pair in a one-entry map, so JS receives an
	 * object literal such as {'':''}.
	 */
	public void appDidEnterBackground() {
		callPlatformJS("appDidEnterBackground", "", "");
	}

	public void appWillEnterForeground() {
		// Stores the foreground time in whole seconds since the epoch, truncated to int.
		SimpleGameData.recordLoginTime((int) (System.currentTimeMillis() / 1000));
		NativeAPI.sharedInstance().callPlatformJS("appWillEnterForeground", "", "");
	}

	public void appDidEnterForeground() {
		NativeAPI.sharedInstance().callPlatformJS("appDidEnterForeground", "", "");
	}

	public void sessionStart(int sessionCount) {
		NativeAPI.sharedInstance().callPlatformJS("sessionStartJS", Integer.toString(sessionCount));
	}

	/**
	 * Buffered ES events are flushed at session end so the time threshold is not needed to send
	 * them.
	 */
	public void sessionEnd(int sessionCount) {
		NativeAPI.sharedInstance().callPlatformJS("onSessionEndJS", Integer.toString(sessionCount));
		flushESEventBuffer();
	}

	void dismissSplashView(){
	}

	/**
	 * Notifies JS first, then re-reads the ES URL, buffer policy and sampling rate from the new
	 * config.
	 */
	void configChanged() {
		callPlatformJS("plistConfigChanged", "");
		setupESUrlAndPolicy();
	}

	public void quitApplicationJS() {
		callPlatformJS("quitApplicationJS", "", "");
	}

	public void clearAutopilotCache() {
		callPlatformJS("clearAutopilotCache", "");
	}

	public void autopilotInitFinishedEvent(){
	}

	/**
	 * Errors that match any configured filter are dropped; the rest are sent to Crashlytics as a
	 * Throwable whose message is the raw error text.
	 */
	public void reportJSError(String errorInfo) {
		List<String> errorFilters = getJSErrorFilter();

		// Filters are re-read from AppConfig on every report, so a config change takes effect
		// without a restart.
		if (!isFilterOut(errorInfo, errorFilters)) {
			Throwable throwable = new Throwable(errorInfo);
			Crashlytics.getInstance();
			Crashlytics.logException(throwable);
		}
	}

	/**
	 * Uses Application.jsExceptionFilter when it is a non-empty list, converting each entry with
	 * toString; otherwise a single built-in filter is used.
	 */
	private List<String> getJSErrorFilter() {
		List<String> errorFilters;
		List<?> filters = AppConfig.getList("Application", "jsExceptionFilter");
		if (filters == null || filters.isEmpty()) {
			errorFilters = new ArrayList<>();
			errorFilters.add("\"TypeError: t is undefined\"");
		} else {
			errorFilters = new ArrayList<>();
			for (Object filter : filters) {
				errorFilters.add(filter.toString());
			}
		}
		return errorFilters;
	}

	/**
	 * A filter matches when it is a substring of the error or a regex matching the whole error;
	 * the substring test runs first, so a literal hit never reaches regex matching. An empty list
	 * filters nothing.
	 */
	private boolean isFilterOut(String err, List<String> errorFilters) {
		for (String filter : errorFilters) {
			if (err.contains(filter) || err.matches(filter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Static entry point for script errors; debuggable builds show the message and stack in a
	 * dialog, other builds report them to Crashlytics.
	 */
	public static void onScriptException(String scriptMessage, String scriptStack) {
		final String title = scriptMessage;
		final String message = scriptStack;
		if (isDebug()) {
			// The dialog must be created on the main thread, while this callback may arrive on the
			// script thread.
			NativeAPI.sharedInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//弹出提示框
					NativeAPI.sharedInstance().cocos2dxActivity.showScriptErrorDialog(title, message);
				}
			});
		} else {
			// Both fields are packed into one JSON string so Crashlytics keeps message and stack
			// together as the exception message.
			JSONObject errorInfo = new JSONObject();
			try {
				errorInfo.put("message", scriptMessage);
				errorInfo.put("stack", scriptStack);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Throwable throwable = new Throwable(errorInfo.toString());
			Crashlytics.getInstance();
			Crashlytics.logException(throwable);
		}
	}

	/**
	 * The flag is set before callJS, so this call goes through the ready path and first replays
	 * any queued scripts, then sets PLATFORM_DEBUG.
	 */
	public void onJSInitied() {
		isJSReady = true;

		try {
			if (isDebug()) {
				// The snippet picks window when it exists and global otherwise, so the flag is set
				// in both browser-like and plain JS runtimes.
				callJS("let _g = typeof window === 'undefined' ? global : window; _g['PLATFORM_DEBUG']=true;");
			} else {
				callJS("let _g = typeof window === 'undefined' ? global : window; _g['PLATFORM_DEBUG']=false;");
			}
		}catch (Exception e) {
			callJS("let _g = typeof window === 'undefined' ? global : window; _g['PLATFORM_DEBUG']=false;");
		}
	}

    public boolean getIsJSReady() {
        return isJSReady;
    }
	/**
	 * After this, callJS queues or drops scripts again until onJSInitied runs.
	 */
	public void disableJs(){
		isJSReady=false;
	}
	public static boolean isDebug() {
		// True when the installed package was built debuggable, which is the flag that debug
		// builds set.
		return (HSApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Expects a JSON object with an eventName key; every other value is turned into a string. For
	 * example {"eventName":"win","level":3} logs "win" with {level:"3"}. Without eventName nothing
	 * is logged, and invalid JSON is only written to the log.
	 */
	public void logWithJSON(String inputString) {
		try {
			JSONObject event = new JSONObject(inputString);
			Map<String, String> map = new HashMap<>();
			Iterator<?> keys = event.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				Object value = event.get(key);
				if (value != null) {
					map.put(key, value.toString());
				}
			}
			Logger.debug(TAG, "logWithJSON:" + inputString);
			if (map.containsKey("eventName")) {
				String eventName = map.get("eventName");
				map.remove("eventName");
				Analytics.logEvent(eventName, map);
			}
		} catch (JSONException e) {
			Logger.debug(TAG, "exception: logWithJSON:" + inputString);
			Logger.error(e.toString());
		}
	}

	/**
	 * Log Firebase analytics event
	 */
	public void logFirebaseEvent(String eventName, String inputString) {
		/**
		 * inputString is not used; the event is logged without parameters
		 * */
		Bundle bundle = new Bundle();
		// The event is logged with an empty Bundle; init must have set mFirebaseAnalytics before
		// this is called.
		mFirebaseAnalytics.logEvent(eventName, bundle);
	}

	/**
	 * Needs product_id, currency and revenue in the JSON; a missing key raises JSONException,
	 * which is logged, and then no event is tracked.
	 */
	public void logPurchaseAFEvent(String eventName, String inputString) {
		try {
			JSONObject event = new JSONObject(inputString);
			String product_id = event.get("product_id").toString();
			String current_currency = event.get("currency").toString();
			// Revenue goes through its string form, so both 1.99 and "1.99" parse to 1.99f.
			float current_revenue = Float.parseFloat(event.get("revenue").toString());

			Map<String, Object> map = new HashMap<>();
			// The three values are sent under AppsFlyer's standard revenue, content and currency
			// parameter names.
			map.put("af_revenue", current_revenue);
			map.put("af_content_id", product_id);
			map.put("af_currency", current_currency);
			AppsFlyerLib.getInstance().trackEvent(cocos2dxActivity.getApplicationContext(), eventName, map);
		} catch (JSONException e) {
			Logger.error(e.toString());
		}

	}

	/**
	 * Unlike logWithJSON, values keep their JSON types, so numbers and booleans reach AppsFlyer
	 * unchanged.
	 */
	public void logAFEvent(String eventName, String inputString) {

		try {
			JSONObject event = new JSONObject(inputString);
			Iterator<?> keys = event.keys();
			Map<String, Object> map = new HashMap<>();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				Object value = event.get(key);
				if (value != null) {
					map.put(key, value);
				}
			}
			// An empty object sends the event with no values at all instead of an empty value map.
			if (map.size() > 0) {
				Analytics.logAppsFlyerEventWithValues(eventName, map);
			} else {
				Analytics.logAppsFlyerEvent(eventName);
			}
		} catch (JSONException e) {
			Logger.error(e.toString());
		}
	}


	/**
	 * Returns the full default locale string, for example en_US, unlike getLanguage, which keeps
	 * only the language.
	 */
	public String locale(){
		return Locale.getDefault().toString();
	}

	/**
	 * Strips the region and any extra parts: en_US gives en, and a tag like pt-BR gives pt. An
	 * empty locale string falls back to en.
	 */
	public String getLanguage(){
		String localeStr=Locale.getDefault().toString();
		if (localeStr.isEmpty()){
			localeStr="en";
		}
		// en-UK en_UK
		String[] localeSplit = localeStr.split("_");
		// split always returns at least one element, so index 0 is safe even when there is no
		// separator.
		String localeName = localeSplit[0];
		String[] localeSplit2 = localeName.split("-");
		localeName = localeSplit2[0];
		return localeName;
	}

	/**
	 * Returns the language code up to the first '-' or '_', preferring '-' when both are present;
	 * codes without either are returned unchanged.
	 */
	private String languageName(Locale locale) {
		String language = locale.getLanguage();
		if (language.contains("-") || language.contains("_"))
		{
			return language.substring(0, language.indexOf(language.contains("-") ? "-" : "_"));
		} else {
			return language;
		}
	}

	/**
	 * Convenience overload that sends one key/value pair as a JS object literal, without queuing
	 * when JS is not ready.
	 */
	public void callPlatformJS(String method, String jsonStr, Object value) {
		Map<String, Object> map = new HashMap<>();
		map.put(jsonStr, value);
		callPlatformJS(method, map);
	}

	/**
	 * Maps sent through this overload are dropped, not queued, while JS is not ready; only the
	 * three-argument form can enqueue.
	 */
	public void callPlatformJS(String method, Map map) {
		callPlatformJS(method, map, false);
	}

	/**
	 * @param method: function name;
	 * @param options: values passed to the function as a JSON object
	 * @param enqueueIfNotReady: if JS is not ready yet, queue the call so it runs once JS is ready
	 */
	public void callPlatformJS(final String method, Map options, final boolean enqueueIfNotReady) {
		try {
			// Example: a map {k: it's} becomes {"k":"it's"}, then {"k":"it\'s"}, then
			// {'k':'it\'s'}, so the apostrophe stays escaped inside the single-quoted JS string.
			JSONObject jsonMap = new JSONObject(options);
			// Single quotes are escaped, then double quotes become single quotes so the JSON can be
			// inserted as a JS object literal. Any double quote inside a value becomes a single quote.
			callJS("window.PlatformAPI." + method + "(" + jsonMap.toString().replace("'", "\\'").replace('"', '\'') + ");", enqueueIfNotReady);
		} catch (NullPointerException e) {
			Logger.error("fail to call PlatformAPI:" + method + ". error:" + e);
		}
	}

	/**
	 * Passes options as a single-quoted JS string argument without escaping or queuing, for
	 * example window.PlatformAPI.onPurchaseSucceed('sku1');.
	 */
	public void callPlatformJS(String method, String options) {
		try {
			callJS("window.PlatformAPI." + method + "('" + options + "');");
		} catch (NullPointerException e) {
			Logger.error("fail to call PlatformAPI:" + method + ". error:" + e);
		}
	}

	/**
	 * Package-visible entry point that never queues; a call made before JS is ready is logged as
	 * JS_Not_Ready and lost.
	 */
	void callJS(String js) {
		callJS(js, false);
	}

	private void callJS(final String js, boolean enqueueIfNotReady) {
		// While not ready, the script is either queued, wrapped in a runnable that skips this
		// check, or reported to the event log and discarded.
		if (!isJSReady) {
			Log.e("js not ready", "javascript is not ready yet");
			if (enqueueIfNotReady) {
				pendingJSCalls.add(new Runnable() {
					@Override
					public void run() {
						doCallJS(js);
					}
				});
			} else {
				// Reporting is wrapped because it may run before the event logger is usable; on
				// failure, the script is only written to the local log.
				try {
					EventLogger.logEvent("JS_Not_Ready", "Call", js);
				} catch (Exception e) {
					Logger.error("JS_Not_Ready : " + js);
				}
			}
			return;
		}

		// Queued scripts are replayed before the current one, so JS sees calls in the order they
		// were issued; the queue is cleared only after all of them have been posted.
		if (!pendingJSCalls.isEmpty()) {
			for (Runnable runnable : pendingJSCalls) {
				runnable.run();
			}
			pendingJSCalls.clear();
		}
		Logger.log("evaluate js:" + js);
		doCallJS(js);
	}


	/**
	 * Evaluation is posted to the GL thread, where the Cocos2d-x JS engine runs; with no activity
	 * set, the script is silently discarded.
	 */
	private void doCallJS(final String jsString) {
		if (cocos2dxActivity != null){
			cocos2dxActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxJavascriptJavaBridge.evalString(jsString);
				}
			});
		}
	}


	//APP 分享
	public void shareAppLinkViaFacebook() {
		// Fixed link that is shared; the same link is embedded in the web fallback below.
		String url ="https://app-share.example/share/se/Chs";
		// Targets one social app's package directly; if that app is absent, startActivity throws
		// and the catch branch opens its web share page in a browser instead.
		try {
			Intent intent = new Intent();
			intent.setPackage("com.facebook.katana");
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, url);
			cocos2dxActivity.startActivity(intent);
		} catch (Exception e) {
			String msg="https://www.facebook.com/sharer/sharer.php?u="+url;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg));
			cocos2dxActivity.startActivity(intent);
		}
	}

	//原生弹窗
	public void showRateAlert(){
		// Returns early while an alert is already on screen, so repeated calls do not stack
		// dialogs.
		if (RateAlert.isShowing()) {
			return;
		}
		Logger.log("check And show Rate Alert native get called ");
		// The check runs on the main thread one second after the call, not at once.
		new Handler(Looper.getMainLooper())
				.postDelayed(
						new Runnable() {
							@Override
							public void run() {
								RateAlert.checkAndShow();
							}
						},
						1000);
	}

	/**
	 * Returns JSON with bottom, top, left and right insets in pixels, all 0 when the OS level is
	 * below P, there is no activity, or there is no cutout.
	 */
	public String getSafeAreaInsets(){
		JSONObject res = new JSONObject();
		try {
			res.put("bottom", 0);
			res.put("top", 0);
			res.put("left", 0);
			res.put("right", 0);
			// DisplayCutout exists only from API 28 (P), so older devices keep the zero defaults.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && cocos2dxActivity != null) {
				DisplayCutout cutout =
						cocos2dxActivity.getWindow().getDecorView()
								.getRootWindowInsets().getDisplayCutout();
				if (cutout != null) {
					res.put("bottom", cutout.getSafeInsetBottom());
					res.put("top", cutout.getSafeInsetTop());
					res.put("left", cutout.getSafeInsetLeft());
					res.put("right", cutout.getSafeInsetRight());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res.toString();
	}
	/**
	 * Reads a resource boolean that resource qualifiers can vary by screen size; returns pad or
	 * phone.
	 */
	private String getDeviceType() {
		boolean isTablet = cocos2dxActivity.getResources().getBoolean(R.bool.isTablet);
		if (isTablet) {
			return "pad";
		}
		return "phone";
	}

	/**
	 * Returns a random UUID created on first use and kept in SharedPreferences, so it survives
	 * restarts but not app data clearing.
	 */
	public String getDeviceID() {
		if (deviceId==null) {
			Context context = HSApplication.getContext();
			SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			String did = sp.getString(KEY_SP_DEVICE_UUID, null);
			// An empty stored value is treated like a missing one and replaced by a new UUID.
			if (did == null || did.length() == 0) {
				did = generateUUID();
				sp.edit().putString(KEY_SP_DEVICE_UUID, did).apply();
			}
			deviceId = did;
		}
		return deviceId;
	}

	private String generateUUID () {
		return UUID.randomUUID().toString();
	}
	//有关用户的信息
	public String getAudienceInfo() {
		// Each key is written even when its value comes back null, in which case JSONObject.put
		// drops that key rather than failing.
		JSONObject audienceInfo = new JSONObject();
		try {
			audienceInfo.put(KEY_PLATFORM, "android");
			audienceInfo.put(KEY_REGION, Utils.getCountryCode());
			audienceInfo.put(KEY_APP_VERSION, Utils.getVersionName());
			audienceInfo.put(KEY_OS_VERSION, DeviceInfo.getOsVersion());
			audienceInfo.put(KEY_DEVICE_TYPE, getDeviceType());
			audienceInfo.put(KEY_DEVICE_BRAND, Build.MANUFACTURER);
			audienceInfo.put(KEY_DEVICE_MODEL, DeviceUtils.getModel());
			audienceInfo.put(KEY_TIME_ZONE, Utils.getTimeZone());
			audienceInfo.put(KEY_USER_ID, HSApplication.getInstallationUUID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return audienceInfo.toString();
	}

	//有关渠道和归因信息
	String getUserCampaign(PublisherData publisherData) {
		// These getters read attribution fields straight from the PublisherData passed in; callers
		// obtain it from getPublisherData.
		return publisherData.getCampaign();
	}

	String getUserAdSet(PublisherData publisherData) {
		return publisherData.getAdSet();
	}

	String getUserAgency(PublisherData publisherData) {
		return publisherData.getAgency();
	}

	String getUserAdId(PublisherData publisherData) {
		return publisherData.getAdId();
	}

	/**
	 * Returns an empty string when there is no conversion data or af_siteid is absent, because
	 * getString throws and the exception is caught.
	 */
	String getAFSiteId(PublisherData publisherData) {
		String siteid = "";
		JSONObject conversionData = publisherData.getConversionData();
		if (conversionData != null) {
			try {
				siteid = conversionData.getString("af_siteid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return siteid;
	}

	String getUserCampaignId(PublisherData publisherData) {
		return publisherData.getCampaignId();
	}

	String getUserMediaSource(PublisherData publisherData) {
		return publisherData.getMediaSource();
	}

	/**
	 * UNKNOWN when there is no conversion data; otherwise af_status is mapped, with optString
	 * supplying an empty string when the key is missing.
	 */
	String getUserInstallType(PublisherData publisherData) {

		JSONObject conversionData = publisherData.getConversionData();
		if (conversionData != null) {
			return afStatusToInstallMode(conversionData.optString("af_status", ""));
		}
		return "UNKNOWN";
	}

	/**
	 * Case-insensitive: Non-organic gives NON_ORGANIC, organic gives ORGANIC, and any other value,
	 * empty included, gives UNKNOWN.
	 */
	private static String afStatusToInstallMode(String afStatus) {
		if ("non-organic".equalsIgnoreCase(afStatus)) {
			return "NON_ORGANIC";
		}
		return "organic".equalsIgnoreCase(afStatus) ? "ORGANIC" : "UNKNOWN";
	}

	public PublisherData getPublisherData() {
		return PublisherManager.getPublisherData(HSApplication.getContext());
	}

	public void gotoMarket() {
		Utils.jump2market();
	}

	/**
	 * 发送邮件
	 *
	 */
	public void sendEmail(final String source) {
		// Builds and launches the mail chooser on the main thread, since this may be called from
		// the JS thread.
		runOnUiThread(new Runnable() {
			@SuppressLint("DefaultLocale")
			@Override
			public void run() {
				String email = CCNativeAPIProxy.getConfigString("Application.feedbackEmail");
				String[] emailSplited = email.split("@");
				if (emailSplited.length != 2) {
					email = "feedback@support.example";
				}
				Uri uri = Uri.parse("mailto:" + email);
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				// Subject format: AppName(version)(model)(release(sdk))(language)(source), for
				// example Game(1.2)(Pixel)(9(28))(en)(settings).
				intent.putExtra(Intent.EXTRA_SUBJECT, Utils.getAppName() + "(" + Utils.getVersionName() + ")" + "(" + Build.MODEL + ")" + "(" + String.format("%s(%d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT) + ")" + "(" + Utils.getLanguageCode() + ")" + "(" + source + ")");
				intent.putExtra(Intent.EXTRA_TEXT, "My Feedback:\n\n\n\n\n\n\n\n\n\n\n\n\n" + "From User: " + HSApplication.getInstallationUUID());
				// Uses startActivityForResult with request code 1; the result is handled, if at
				// all, by the activity.
				cocos2dxActivity.startActivityForResult(Intent.createChooser(intent, "Email"), 1);
			}
		});
	}

	/**
	 * False when the install mode is UNKNOWN; otherwise the test is a case-sensitive substring
	 * check on the media source.
	 */
	public boolean isFacebookUser() {
		PublisherData publisherData = PublisherManager.getPublisherData(HSApplication.getContext());
		if (publisherData.getInstallMode() == PublisherData.InstallMode.UNKNOWN) {
			return false;
		}
		String mediaSource = publisherData.getMediaSource();
		return mediaSource.contains("Facebook");
	}

	public void onAdBannerReady(){
		// Skipped before init; otherwise JS is notified from the main thread.
		if (cocos2dxActivity == null){return;}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callPlatformJS("onBannerReadyOk", "");
			}
		});
	}

	public void onAdBannerPrepareFalse(){
		if (cocos2dxActivity == null){return;}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callPlatformJS("onBannerReadyFalse", "");
			}
		});
	}


	/**
	 * Looked up lazily on the main thread the first time a banner is shown, then reused.
	 */
	private FrameLayout bannerCantainerView;
	public void showBanner(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bannerCantainerView == null) {
					bannerCantainerView = cocos2dxActivity.findViewById(R.id.banner_ad_container);
				}
				// Shows only a banner already prepared for the Banner placement; this method never
				// triggers a load.
				if (BannerHelper.getInstance().hasBannerAdPrepared("Banner")) {
					BannerHelper.getInstance().showBannerAd(bannerCantainerView, "Banner");
				}
			}
		});
	}

	public void hideBanner(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BannerHelper.getInstance().hideBannerAd();
			}
		});
	}

	/**
	 * Returns the pool count read on the calling thread before any load starts, so 0 means a fill
	 * of one ad was just requested, not that the load failed.
	 */
	public int tryLoadInterstitialAd(final String placementName){
		int adsInPool = InterstitialHelper.getInstance().getInterstitialAdCountInAdPool(placementName);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only an empty pool triggers a fill, and only of one ad, with the regular reason
				// tag.
				if (adsInPool <= 0) {
					InterstitialHelper.getInstance().asyncFillAdPool(1, placementName, "regular");
				}
			}
		});
		return adsInPool;
	}

	public void showInterstitial(String plan){
		// A null or empty placement falls back to Interstitial.
		if (plan == null || plan.length() == 0) {
			plan = "Interstitial";
		}
		// With an empty pool, an extra fill is requested and JS gets tryShowInterstitialFailed at
		// once; the ad is not shown even if the fill completes later.
		if (InterstitialHelper.getInstance().getInterstitialAdCountInAdPool(plan) <= 0) {
			final String placementName = plan;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					InterstitialHelper.getInstance().asyncFillAdPool(1, placementName, "extra");
				}
			});
			callPlatformJS("tryShowInterstitialFailed", "");
			return;
		}
		final String placementName = plan;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each listener callback forwards to a matching PlatformAPI function; these map
				// calls are not queued if JS has become unready.
				InterstitialHelper.getInstance().playInterstitialAd(placementName, new InterstitialHelper.InterstitialAdListener() {
					@Override
					public void onFinished(boolean rewarded) {
						// rewarded is sent as a JSON boolean, while ok and cpm below are sent as
						// strings such as "true" and "2.5".
						HashMap<String, Object> map = new HashMap<>();
						map.put("rewarded", rewarded);
						callPlatformJS("onInterstitialAdFinished", map);
					}

					@Override
					public void onDisplay(Boolean isOk, String verderName, float cpm) {
						HashMap<String, Object> map =  new HashMap<>();
						map.put("verdorName",verderName);
						map.put("ok",Boolean.toString(isOk));
						map.put("cpm",Float.toString(cpm));
						callPlatformJS("onInterstitialDisplay",map);
					}

					@Override
					public void onStart(String name,float cpm) {
						HashMap<String, Object> map =  new HashMap<>();
						map.put("verdorName",name);
						map.put("cpm",Float.toString(cpm));
						callPlatformJS("onInterstitialAdStartShow",map);
					}

					@Override
					public void onClick(String name,float cpm) {
						HashMap<String, Object> map =  new HashMap<>();
						map.put("verdorName",name);
						map.put("cpm",Float.toString(cpm));
						callPlatformJS("onInterstitialAdClick", map);
					}


					@Override
					public void tryShowFailed() {
						callPlatformJS("tryShowInterstitialFailed", "");
					}
				}, cocos2dxActivity);
			}
		});
	}

	public int getInterstitialAdCount(String plan){
		return InterstitialHelper.getInstance().getInterstitialAdCountInAdPool(plan);
	}

	/**
	 * Always requests one more ad, unlike tryLoadInterstitialAd; the returned count is read before
	 * the posted fill runs.
	 */
	public int tryLoadRewardAds(final String unitName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RewardVideoHelper.getInstance().asyncFillAdPool(1, unitName, "regular");
			}
		});
		return RewardVideoHelper.getInstance().getRewardAdCountsInAdPool(unitName);
	}

	public void showReward(final String unitName, long coins) {
		// Same flow as showInterstitial: an empty pool requests an extra fill and reports
		// tryShowRewardVideoFailed to JS immediately.
		if (RewardVideoHelper.getInstance().getRewardAdCountsInAdPool(unitName) <= 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RewardVideoHelper.getInstance().asyncFillAdPool(1, unitName, "extra");
				}
			});
			callPlatformJS("tryShowRewardVideoFailed", "");
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Plays with the fixed game scene name; results return through PlatformAPI
				// callbacks such as onRewardFinish with finish as a boolean.
				RewardVideoHelper.getInstance().playRewardVideo("game", unitName, new RewardVideoHelper.RewardAdListener() {
					@Override
					public void onFinish(Boolean isOk) {
						HashMap<String, Object> map =  new HashMap<>();
						map.put("finish",isOk);
						callPlatformJS("onRewardFinish",map);
					}

					@Override
					public void onDisplay(Boolean isOk, String verderName, float cpm) {
						HashMap<String, Object> map =  new HashMap<>();
						map.put("verdorName",verderName);
						map.put("ok",Boolean.toString(isOk));
						map.put("cpm",Float.toString(cpm));
						callPlatformJS("onRewardVideoDisplay",map);
					}

					@Override
					public void tryShowAdFailed() {
						callPlatformJS("tryShowRewardVideoFailed", "");
					}

					@Override
					public void onClick(String name,float cpm) {
						HashMap<String, Object> map =  new HashMap<>();
						map.put("verdorName",name);
						map.put("cpm",Float.toString(cpm));
						callPlatformJS("onRewardVideoClick",map);
					}

					@Override
					public void onStart(String name,float cpm) {
						HashMap<String, Object> map =  new HashMap<>();
						map.put("verdorName",name);
						map.put("cpm",Float.toString(cpm));
						callPlatformJS("rewardVideoStartShow",map);
					}
				}, cocos2dxActivity);
			}
		});
	}
	/**
	 * Cached separately from bannerCantainerView but resolved from the same banner_ad_container
	 * view id.
	 */
	private FrameLayout expressCantainerView;
	public void showExpress(final String unitName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (expressCantainerView == null) {
					expressCantainerView = cocos2dxActivity.findViewById(R.id.banner_ad_container);
				}
				// Prepares a new express view only when none is showing, so repeated calls do not
				// replace a visible one.
				if (!ExpressViewHelper.sharedInstance().isShowing()) {
					ExpressViewHelper.sharedInstance().prepareExpressView(expressCantainerView);
				}
			}
		});
	}

	/**
	 * Gives the banner's top edge as a fraction of screen height. Example: heightPixels 1920,
	 * density 3.0, bannerHeight 50 dp gives (1920 - 150 + 0.5) / 1920 ≈ 0.922.
	 */
	public float getBannerLocationHeightRatio(int bannerHeight) {
		DisplayMetrics dm = HSApplication.getContext().getResources().getDisplayMetrics();
		float targetHeight = (dm.heightPixels - dm.density * bannerHeight + 0.5f) / dm.heightPixels;
		return targetHeight;
	}

	/**
	 * Banner width in dp as a fraction of screen width. Example: 320 dp at density 3.0 on 1080 px
	 * gives (960 + 0.5) / 1080 ≈ 0.889.
	 */
	public float getBannerWidthRatio(int bannerWidth) {
		DisplayMetrics dm = HSApplication.getContext().getResources().getDisplayMetrics();
		float widthRatio = (dm.density * bannerWidth + 0.5f) / dm.widthPixels;
		return widthRatio ;
	}

	public void hideExpress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ExpressViewHelper.sharedInstance().hideExpressAd();
			}
		});
	}

	/**
	 * Called only through purchase, which posts it to the main thread first.
	 */
	private void doIAPTransaction(String productID) {
		IAPNewManager.sharedInstance().purchase(productID);
	}

	/**
	 * Results come back through the on* callbacks below, each of which forwards to a PlatformAPI
	 * function.
	 */
	public void purchase(final String id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NativeAPI.sharedInstance().doIAPTransaction(id);
			}
		});
	}

	/**
	 * String overloads send the product ID as a quoted JS string; the HashMap overloads below send
	 * error details as an object literal.
	 */
	public void onPurchaseSuccess(String productId) {
		callPlatformJS("onPurchaseSucceed", productId);
	}

	public void onPurchaseFailure(HashMap<String, String> errorInfo) {
		callPlatformJS("onPurchaseFailure", errorInfo);
	}

	public void onVerificationSuccess(String productId) {
		callPlatformJS("onPurchaseVerificationSuccess", productId);
	}

	public void onVerificationFailure(HashMap<String, String> errorInfo) {
		callPlatformJS("onPurchaseVerificationFailed", errorInfo);
	}

	public void onLostProductVerificationSuccess(String productId) {
		callPlatformJS("onLostProductVerificationSuccess", productId);
	}

	public void onLostProductVerificationFailed(HashMap<String, String> errorInfo) {
		callPlatformJS("onLostProductVerificationFailed", errorInfo);
	}

	/**
	 * Restore iap transactions
	 */
	public void restore() {
		// Each restored product is reported through onRestoreSucceed, and a failure through
		// onRestoreFailure.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IAPNewManager.sharedInstance().restore();
			}
		});
	}

	/**
	 * 在restore 回调中设置某产品购买成功
	 * @param productId
	 */
    public void onRestoreSucceed(String productId) {
        // Called from the restore callback for each product found purchased.
        callPlatformJS("onRestoreSucceed", productId);
    }

    public void onRestoreFailure(HashMap<String, String> errorInfo) {
        callPlatformJS("onRestoreFailure", errorInfo);
    }

    /**
     * Answers from the IAPManager instance, not IAPNewManager, which handles purchase and restore.
     */
    public boolean hasPurchased(String productId) {
		return IAPManager.getInstance().hasPurchased(productId);
    }
    public void enterBackGround(){
		// The activity is captured at call time, so a later init does not change which activity is
		// sent to the background.
		final AppActivity activity=cocos2dxActivity;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.enterBackGround();
			}
		});
	}

    public void notifyJSBackPressed() {
        callPlatformJS("onNativeBackPressed", "");
    }

	/**
	 * Defaults apply when the config lacks them: empty URL, sampling rate 1.0, capacity 10 events,
	 * time 10000 ms.
	 */
	private void setupESUrlAndPolicy() {
		this.esReportUrl = AppConfig.optString("", new String[]{"Application", "ESReportURL"});
		Map<?, ?> policy = AppConfig.getMap("Application", "esSubmitPolicy");
		// With the default rate of 1.0, every user is sampled, because nextFloat is always below
		// 1.
		float samplingRate = AppSettings.getFloat(policy, 1.0f, new String[]{"samplingRate"});
		esSampling(samplingRate);
		esEventBufferCapacity = AppSettings.getInt(policy, 10, new String[]{"bufferCapacity"});
		esEventBufferTimeMillis = AppSettings.getInt(policy, 10000, new String[]{"bufferTimeMillis"});
	}

	private void esSampling(float samplingRate) {
		Context context = HSApplication.getContext();
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// The stored draw is reused, so a user's sampling result changes only when the configured
		// rate changes. For example, with a stored 0.15, a rate of 0.2 samples the user and a rate
		// of 0.1 does not.
		if (sp.contains(KEY_SP_ES_SAMPLING_VALUE)) {
			float value = sp.getFloat(KEY_SP_ES_SAMPLING_VALUE, 0f);
			isEsSampledUser = value <= samplingRate;
			Logger.debug("EsSamplingDebug", "Sampling completed previously, is sampled user: " + isEsSampledUser);
		} else {
			// First run: draws a value in [0, 1), compares it with the rate and persists it for
			// later launches.
			float value = new Random().nextFloat();
			isEsSampledUser = value <= samplingRate;
			Logger.debug("EsSamplingDebug", "New sample, sampling value: " + value + ", sample rate: " + samplingRate + ", is sampled user: " + isEsSampledUser);
			sp.edit().putFloat(KEY_SP_ES_SAMPLING_VALUE, value).apply();
		}
	}
	/**
	 * Synchronized with flushESEventBuffer, so buffer and timestamp updates from the JS thread and
	 * the main-thread timer do not interleave.
	 */
	synchronized void logESEventsBuffered(List<JSONObject> events) {
		final int minCapacity = esEventBufferCapacity;
		final long minTime = esEventBufferTimeMillis;
		final int bufferSize = esEventBuffer.size();
		final int inputSize =(events == null) ? 0 : events.size();
		final long now = System.currentTimeMillis();
		// Age of the oldest buffered event, or 0 when the buffer is empty, so an empty buffer
		// never reaches the time limit.
		final long duration = (bufferSize == 0) ? 0 : now - esBufferTimestamp;

		// A capacity or time limit of zero or less turns buffering off, and each call is sent as
		// its own request.
		if (minCapacity > 0 && minTime > 0) {
			// Example with defaults: 3 buffered plus 2 new is 5, below 10, so they are buffered if
			// the first event is younger than 10 s; 8 plus 3 is 11, so everything is flushed.
			if ((bufferSize + inputSize) < minCapacity && duration < minTime) {
				//ES event 缓冲
				Logger.debug("ESEventBuffering", "Buffering " + inputSize + " event(s)");
				// The timer's null call ends here when nothing has aged out; the timer already
				// scheduled stays pending.
				if (events==null||events.isEmpty()) {
					return;
				}
				// The timestamp marks the first event of a new batch and is not moved by later
				// additions.
				if (esEventBuffer.isEmpty()) {
					esBufferTimestamp = now;
				}
				esHandler.removeMessages(MESSAGE_CHECK_ES_EVENT_BUFFER);
				// The timer restarts on each addition, but the age is measured from the first
				// event. Because the delay is minTime + 1 ms, the check that fires always sees an
				// age above minTime and flushes.
				esHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_ES_EVENT_BUFFER, minTime + 1);
				esEventBuffer.addAll(events);
				return;
			} else {
				// New events are merged first so they go out in the same request as the buffered
				// ones.
				if (events != null&&!events.isEmpty()){
					esEventBuffer.addAll(events);
				}
				flushESEventBuffer();

			}
		} else {
			// Unbuffered mode sends the batch directly; a null or empty list is ignored by
			// doLogESEvent.
			doLogESEvent(events);
		}
	}

	/**
	 * Timer callback; passing null adds nothing and only re-applies the size and age tests.
	 */
	private void checkESEventBuffer() {
		logESEventsBuffered(null);
	}

	/**
	 * Sends all buffered events and clears the buffer.
	 * */
	private synchronized void flushESEventBuffer() {
		if (!esEventBuffer.isEmpty()) {
			Logger.debug("ESEventBuffering", "Flushing " + esEventBuffer.size() + " event(s) in buffer");
			// The events are copied into a JSONArray before submit returns, which is why the
			// buffer can be cleared right after.
			doLogESEvent(esEventBuffer);
			esEventBuffer.clear();
			// Cancels the pending age check, since the batch it was waiting for has just been
			// sent.
			esHandler.removeMessages(MESSAGE_CHECK_ES_EVENT_BUFFER);
		}
	}

	/**
	 * Wraps the events as {"data":[...]}, the request body that submit posts.
	 */
	private void doLogESEvent(List<JSONObject> events) {
		if (events == null || events.isEmpty()) {
			return;
		}

		JSONArray data = new JSONArray();
		for (JSONObject event : events) {
			data.put(event);
		}

		JSONObject requestInfoJson;
		try {
			requestInfoJson = new JSONObject();
			requestInfoJson.put("data", data);
			submit(requestInfoJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void submit(JSONObject requestInfoJson) throws JSONException {
		// Events from unsampled users are discarded, yet JS still gets a success callback with an
		// empty event string.
		if (!isEsSampledUser) {
			Logger.debug(TAG, "User not sampled, skip es event logging");
			esLogCallBack(true,"");
			return;
		}
		// The serialized event array is kept so JS can match each result callback to the events it
		// covers.
		final String eventStr=requestInfoJson.get("data").toString();
		final HttpConnection connection = new HttpConnection(esReportUrl, HttpRequest.HttpMethod.POST, requestInfoJson, false);
		connection.setConnectionFinishedListener(new BaseConnection.OnConnectionFinishedListener() {
			@Override
			public void onConnectionFinished(BaseConnection result) {
				try {
					// Success needs all three conditions: a successful connection, a meta object
					// in the response body, and meta.code equal to 200. Anything else, including a
					// body that fails to parse, is reported as a failure.
					if (result.isSucceeded() && result.getBodyJSON().has("meta")
							&& result.getBodyJSON().getJSONObject("meta").getInt("code") == 200) {
						// OK
						Logger.debug(TAG, "minghao log es log success " + result.getResponseMessage());
						esLogCallBack(true,eventStr);
					} else {
						Logger.debug(TAG, "minghao log es failed in finish " + result.getResponseMessage());
						esLogCallBack(false,eventStr);
					}
				} catch (JSONException e) {
					Logger.debug(TAG, "minghao log es failed in finish ");
					e.printStackTrace();
					esLogCallBack(false,eventStr);
				}
			}

			@Override
			public void onConnectionFailed(BaseConnection result, ResultInfo resultInfo) {
				Logger.debug(TAG, "minghao log es connection failed " + resultInfo.getMessage());
				esLogCallBack(false,eventStr);
			}
		});
		// The connection is started from the main thread, and its listener then reports back
		// through esLogCallBack.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connection.startAsync();
			}
		});
	}

	//回调js 通知ES上报结果
	private void esLogCallBack(final boolean isSucceeded, final String esEventStr){
		// Posted to the main thread, and the map is sent without queuing, so a result arriving
		// while JS is not ready is dropped.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// isSucceeded is sent as the string "true" or "false", not as a JSON boolean.
				Map<String,String>  map = new HashMap<>();
				map.put("isSucceeded",String.valueOf(isSucceeded));
				map.put("esEventStr",esEventStr);
				callPlatformJS("esLogCallBack",map);
			}
		});
	}
}
