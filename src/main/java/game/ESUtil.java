/*
 * Turns analytics payloads given as JSON strings into JSON event objects and passes each batch to
 * NativeAPI's buffered event logger. The two single-event methods wrap their payload in
 * getCommonData. That method gathers device, app, user-attribution and ad-pool data from Utils,
 * NativeAPI, AppConfig, CCNativeAPIProxy and the ad helpers. JSON parse errors are logged and
 * swallowed, so a malformed payload sends nothing.
 */
package game;

import android.os.Build;

import com.tormerio.app.device.DeviceInfo;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.analytics.publisher.PublisherManager;
import com.tormerio.commons.base.Logger;
import com.tormerio.commons.config.AppConfig;

import game.adhelpers.InterstitialHelper;
import game.adhelpers.RewardVideoHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESUtil {

    /**
     * Expects an array whose elements, each read as a string, parse as arrays of objects. All the
     * objects are flattened into one list, so [[{a:1},{b:2}],[{c:3}]] yields three events. Null or
     * empty input returns early. The batch is sent only after every element parses, so one bad
     * element drops the whole batch.
     */
    public static void logESEvent(String events) throws JSONException {
        if (events == null || events.length() <= 0)
            return;
        try {
            JSONArray jsonArray = new JSONArray(events);
            List<JSONObject> jsonObjects = new ArrayList<JSONObject>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                String subarray = jsonArray.getString(i);
                JSONArray subtmp = new JSONArray(subarray);
                for (int j = 0; j < subtmp.length(); j++) {
                    JSONObject jsonObject = subtmp.getJSONObject(j);
                    // Re-parsing the object's string form adds a separate copy to the batch.
                    jsonObjects.add(new JSONObject(jsonObject.toString()));
                }
            }
            // Input made only of empty inner arrays sends nothing.
            if (!jsonObjects.isEmpty())
                NativeAPI.sharedInstance().logESEventsBuffered(jsonObjects);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Sends one event whose game_data is built from the map and whose common data carries no
     * account fields.
     */
    public static void logSimpleESEventWithJson(String action, HashMap<String, ?> gameData) throws JSONException {
        try {
            List<JSONObject> jsonObjects = new ArrayList<JSONObject>(1);

            JSONObject eventData = new JSONObject();
            // An empty object serialises to {}, so getCommonData finds no purchase keys and fills
            // purchase_type, purchase_total and iap_no_ad with empty strings.
            eventData = getCommonData(eventData.toString());
            eventData.put("game_data", new JSONObject(gameData));
            eventData.put("action_name", action);

            jsonObjects.add(eventData);

            NativeAPI.sharedInstance().logESEventsBuffered(jsonObjects);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Sends one event with game_data copied from esdataJson, info copied from infoJson, and
     * purchase fields taken from accountDataJson. A null or empty esdataJson is logged and
     * skipped. The other two strings must parse as JSON objects, or the event is dropped.
     */
    public static void logESEventWithJson(String action, String esdataJson, String infoJson, String accountDataJson) throws JSONException {
        if (esdataJson == null || esdataJson.length() <= 0) {
            Logger.debug("SessionMgr", "jdoe log esdataJson is null ");
            return;
        }
        try {
            List<JSONObject> jsonObjects = new ArrayList<JSONObject>(1);

            JSONObject eventData = getCommonData(accountDataJson);
            JSONObject esdataObj = new JSONObject(esdataJson);
            JSONObject gameDataObj = new JSONObject();
            // The key-by-key copy puts each entry of esdataJson into a new game_data object.
            for (Iterator<String> iterator = esdataObj.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                Object value = esdataObj.get(key);
                if (value != null) {
                    gameDataObj.put(key, value);
                }
            }
            eventData.put("game_data", gameDataObj);
            eventData.put("action_name", action);

            JSONObject infoSourceObj = new JSONObject(infoJson);
            JSONObject infoObj = new JSONObject();
            for (Iterator<String> iterator = infoSourceObj.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                Object value = infoSourceObj.get(key);
                if (value != null) {
                    infoObj.put(key, value);
                }
            }
            eventData.put("info", infoObj);
            jsonObjects.add(eventData);

            NativeAPI.sharedInstance().logESEventsBuffered(jsonObjects);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }

    }


    /**
     * Builds the shared envelope with device, app, user and ad sections. accountData must be a
     * JSON object string. Its purchase_type, purchase_total and purchase_no_ad values pass through
     * as they are, and each defaults to an empty string when absent.
     */
    private static JSONObject getCommonData(String accountData) throws JSONException {
        JSONObject eventData = new JSONObject();
        JSONObject accountDataObj = new JSONObject(accountData);
        JSONObject deviceInfo = new JSONObject();
        {
            deviceInfo.put("region", Utils.getCountryCode());
            deviceInfo.put("language", Utils.getLanguageCode());
            deviceInfo.put("network", CCNativeAPIProxy.networkStatus());
            deviceInfo.put("time-zone", Utils.getTimeZone());
            deviceInfo.put("os_version", DeviceInfo.getOsVersion());
            deviceInfo.put("device_id", NativeAPI.sharedInstance().getDeviceID());
            deviceInfo.put("os_type", "Android");
            deviceInfo.put("models", Build.MODEL);
            deviceInfo.put("screen", Utils.getScreenSizeString());
        }
        eventData.put("device", deviceInfo);

        JSONObject appInfo = new JSONObject();
        {
            String versionCode = Utils.getVersionCode();

            // A version code reported as unknown is sent as -1; otherwise the string is parsed to
            // an integer.
            if (versionCode.equals("unknown")) {
                appInfo.put("versioncode", -1);
            } else {
                appInfo.put("versioncode", Integer.parseInt(versionCode));
            }


            appInfo.put("versionname", Utils.getVersionName());
            appInfo.put("first_version", HSApplication.getFirstLaunchInfo().versionName);
            // Dividing milliseconds by 1000 gives whole seconds since the epoch, and the value is
            // stored as an int.
            long unixTime = (new Date()).getTime() / 1000L;
            appInfo.put("timestamp", (int) Math.floor(unixTime));
            appInfo.put("buildmode", NativeAPI.isDebug() ? "debug" : "release");
        }
        eventData.put("app", appInfo);

        JSONObject userInfo = new JSONObject();
        {
            userInfo.put("user_id", HSApplication.getInstallationUUID());
            PublisherManager.PublisherData publisherData = NativeAPI.sharedInstance().getPublisherData();
            userInfo.put("campaign", NativeAPI.sharedInstance().getUserCampaign(publisherData));
            userInfo.put("adset", NativeAPI.sharedInstance().getUserAdSet(publisherData));
            userInfo.put("agency", NativeAPI.sharedInstance().getUserAgency(publisherData));
            userInfo.put("install_type", NativeAPI.sharedInstance().getUserInstallType(publisherData));
            userInfo.put("media_source", NativeAPI.sharedInstance().getUserMediaSource(publisherData));
            userInfo.put("ad_id", NativeAPI.sharedInstance().getUserAdId(publisherData));
            userInfo.put("site_id", NativeAPI.sharedInstance().getAFSiteId(publisherData));
            userInfo.put("campaign_id", NativeAPI.sharedInstance().getUserCampaignId(publisherData));

            userInfo.put("segment", AppConfig.getString("SegmentName"));
            // The config lookup defaults to true, so shop_switch is false only when the config
            // holds some other value.
            userInfo.put("shop_switch", CCNativeAPIProxy.getConfigBoolean(
                    "Application.shop.shopOpen", "true").equals("true"));

            userInfo.put("purchase_type",
                    accountDataObj.has("purchase_type") ? accountDataObj.get("purchase_type")
                            : "");
            userInfo.put("purchase_total",
                    accountDataObj.has("purchase_total") ? accountDataObj.get("purchase_total")
                            : "");

            userInfo.put("iap_no_ad",
                    accountDataObj.has("purchase_no_ad") ? accountDataObj.get("purchase_no_ad")
                            : "");

            // A shop type of short maps to part, and any other value maps to all.
            userInfo.put("shop_show_type",
                    CCNativeAPIProxy.getConfigString(
                            "Application.shop.shopType").equals("short") ? "part" : "all");

            String particleType = "";
            // The dotted key is split into path segments for AppConfig. The default is -1, and
            // any value other than 0, 1 or 2 leaves particle_type as "".
            int showParticleType = AppConfig.getInt(-1, "Application.game_effect".split("\\."));
            if (showParticleType == 0) {
                particleType = "no_effect";
            } else if (showParticleType == 1) {
                particleType = "old_effect";
            } else if (showParticleType == 2) {
                particleType = "new_effect";
            }
            userInfo.put("particle_type",
                    particleType);
            // A missing chapterOrder config is reported as -1.
            userInfo.put("chapter_order",
                    AppConfig.getInt(-1, "Application.chapterOrder".split("\\.")));
        }
        eventData.put("user", userInfo);


        JSONObject adInfo = new JSONObject();
        {
            // These are the numbers of ads held in the reward and interstitial pools when the
            // event is built.
            adInfo.put("reward", RewardVideoHelper.getInstance().getRewardAdCountsInAdPool("Reward"));
            adInfo.put("interstitial", InterstitialHelper.getInstance().getInterstitialAdCountInAdPool("Interstitial"));
        }
        eventData.put("ad", adInfo);
        return eventData;
    }


}
