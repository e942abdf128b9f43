/*
 * Exercises the reporting paths: ES events buffered and posted to StandInServer with callback
 * scripts back to the game, analytics calls to Firebase and AppsFlyer, billing support events,
 * filtering of script errors sent to Crashlytics, and the publisher attribution getters. Every
 * test starts the server, launches AppActivity, marks the script initialized and flushes the ES
 * buffer, and after each test the script is disabled. Results come from two places: scripts and
 * SDK calls from Robolectric's captured log, and event bodies from the server. Settings are
 * changed inside AppConfig's static map by reflection and restored in finally blocks, because that
 * static state outlives each test.
 */
package game;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.puzzle.word.travel.AppActivity;
import com.tormerio.commons.analytics.publisher.PublisherManager.PublisherData;
import com.tormerio.commons.config.AppConfig;
import com.tormerio.iap.IAPManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.appcloudbox.common.utils.MapUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;
import standin.StandInStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private StandInServer server;
    private AppActivity activity;
    private final NativeAPI api = NativeAPI.sharedInstance();

    @Before
    public void launch() {
        server = StandInServer.start();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        api.onJSInitied();
        // Sends whatever an earlier test left buffered; each test finds its own events by a marker.
        api.sessionEnd(1);
    }

    /**
     * Callbacks still in flight run between tests; with the script off they are dropped instead of
     * reaching the next test as scripts.
     */
    @After
    public void turnTheScriptOff() {
        api.disableJs();
    }

    private static List<String> logs(String tag, String text) {
        // The main looper is idled first, so callbacks posted there have logged before the search.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    /**
     * The server keeps events from every test, so filtering by a marker in each event's JSON picks
     * out only this test's events.
     */
    private List<JSONObject> received(String marker) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : server.events()) {
            if (event.toString().contains(marker)) {
                found.add(event);
            }
        }
        return found;
    }

    /** Waits until a script holding all parts reached the engine. */
    private static String awaitScript(String... parts) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 s, because reports are sent off the test thread.
        // parts[0] narrows the candidates, and all parts must appear in one script.
        for (int i = 0; i < 250; i++) {
            for (String script : logs("Cocos2dxJavascriptJavaBridge", parts[0])) {
                boolean all = true;
                for (String part : parts) {
                    all &= script.contains(part);
                }
                if (all) {
                    return script;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no script with " + String.join(" ", parts));
    }

    /** The script's form of ES events: an array of strings, each a JSON array of events. */
    private static String events(String marker, int count) throws Exception {
        // For example, events("cap", 2) gives ["[{\"case\":\"cap\"},{\"case\":\"cap\"}]"], an
        // outer array holding a single string element.
        JSONArray batch = new JSONArray();
        for (int i = 0; i < count; i++) {
            batch.put(new JSONObject().put("case", marker));
        }
        return new JSONArray().put(batch.toString()).toString();
    }

    @SuppressWarnings("unchecked")
    public static void setSetting(Object value, String... path) throws Exception {
        // AppConfig hands out copies; the settings it holds are changed here.
        AppConfig.getMap();
        Field config = AppConfig.class.getDeclaredField("config");
        config.setAccessible(true);
        // MapUtils.getMap walks every path segment except the last to reach the parent map, and
        // the last segment is the key replaced. For example, Application, esSubmitPolicy,
        // bufferTimeMillis puts the value into the esSubmitPolicy map under bufferTimeMillis;
        // configChanged then tells NativeAPI.
        Map<String, Object> parent = (Map<String, Object>) MapUtils.getMap((Map<?, ?>) config.get(null), Arrays.copyOf(path, path.length - 1));
        parent.put(path[path.length - 1], value);
        NativeAPI.sharedInstance().configChanged();
    }

    @Test
    public void esEventsReachTheReportServerAndTheScript() throws Exception {
        HashMap<String, Object> gameData = new HashMap<>();
        gameData.put("case", "reach");
        ESUtil.logSimpleESEventWithJson("level_end", gameData);
        ESUtil.logESEventWithJson("level_start", "{\"case\":\"reach2\",\"level\":5}", "{\"from\":\"map\"}",
                "{\"purchase_no_ad\":true}");
        // Ending the session flushes the buffer now instead of waiting for it to fill or age.
        api.sessionEnd(1);
        // The success callback is awaited so the server holds the events before they are read from
        // it.
        awaitScript("esLogCallBack", "'isSucceeded':'true'", "reach");
        JSONObject event = received("reach").get(0);
        assertEquals("level_end", event.getString("action_name"));
        JSONObject user = event.getJSONObject("user");
        assertEquals("default", user.getString("segment"));
        assertEquals("part", user.getString("shop_show_type"));
        assertEquals("new_effect", user.getString("particle_type"));
        assertEquals(1, user.getInt("chapter_order"));
        assertEquals("1.0", event.getJSONObject("app").getString("versionname"));
        JSONObject withJson = received("reach2").get(0);
        assertEquals(5, withJson.getJSONObject("game_data").getInt("level"));
        assertEquals("map", withJson.getJSONObject("info").getString("from"));
        // The third JSON argument of logESEventWithJson feeds the user block, where purchase_no_ad
        // true arrives as iap_no_ad.
        assertTrue(withJson.getJSONObject("user").getBoolean("iap_no_ad"));
    }

    @Test
    public void esEventsAreHeldUntilTheBufferIsFullOrOld() throws Exception {
        // Nine events stay below the buffer limit, so nothing is sent within 300 ms. The tenth
        // fills the buffer, and all ten are sent together.
        ESUtil.logESEvent(events("cap", 9));
        Thread.sleep(300);
        assertTrue(received("cap").isEmpty());
        ESUtil.logESEvent(events("cap", 1));
        awaitScript("esLogCallBack", "'isSucceeded':'true'", "cap");
        assertEquals(10, received("cap").size());

        // The buffer's age is wall-clock time, which the test can't advance: a shorter limit.
        try {
            // The limit is lowered to 200 ms. Sleeping 250 ms of real time makes the event older
            // than the limit, and idling the looper 201 ms runs any task posted with that delay.
            setSetting(200, "Application", "esSubmitPolicy", "bufferTimeMillis");
            ESUtil.logESEvent(events("old", 1));
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(201));
            awaitScript("esLogCallBack", "'isSucceeded':'true'", "old");
            assertEquals(1, received("old").size());
        } finally {
            // Putting back 10000 lets later tests in the process see that limit again.
            setSetting(10000, "Application", "esSubmitPolicy", "bufferTimeMillis");
        }
    }

    @Test
    public void anUnsampledUserSendsNothingYetTheScriptHearsSuccess() throws Exception {
        // A stored sampling value of 0.9 against a rate of 0.5 makes this user unsampled. The
        // event is dropped, yet the script still hears success with an empty event string.
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
                .putFloat("es_sampling_value", 0.9f).commit();
        try {
            setSetting(0.5, "Application", "esSubmitPolicy", "samplingRate");
            ESUtil.logESEvent(events("unsampled", 1));
            api.sessionEnd(1);
            awaitScript("esLogCallBack", "'isSucceeded':'true'", "'esEventStr':''");
            // The extra wait gives any stray send time to reach the server before asserting that
            // none came.
            Thread.sleep(300);
            assertTrue(received("unsampled").isEmpty());
        } finally {
            setSetting(1.0, "Application", "esSubmitPolicy", "samplingRate");
        }
    }

    @Test
    public void anUnreachableReportServerReachesTheScriptAsFailure() throws Exception {
        try {
            // Port 1 on the local host is expected to refuse the connection, so the send fails and
            // the script gets isSucceeded false along with the events.
            setSetting("http://127.0.0.1:1/es", "Application", "ESReportURL");
            ESUtil.logESEvent(events("unreachable", 2));
            api.sessionEnd(1);
            awaitScript("esLogCallBack", "'isSucceeded':'false'", "unreachable");
        } finally {
            setSetting("http://127.0.0.1:38517/es", "Application", "ESReportURL");
        }
    }

    @Test
    public void analyticsCallsReachTheAnalyticsServices() {
        // The event name comes from eventName and the other keys become parameters. The second
        // call has no eventName and must log nothing.
        api.logWithJSON("{\"eventName\":\"Level_Done\",\"level\":3}");
        api.logWithJSON("{\"level\":4}");
        api.logAFEvent("Coins_Bought", "{\"amount\":5}");
        // An empty JSON object is expected to reach AppsFlyer as null values rather than an empty
        // map.
        api.logAFEvent("Shop_Open", "{}");
        GALogUtil.logGameEvent("Level", "Win", "L1", 3L);
        api.logFirebaseEvent("Tutorial_Done", "{\"step\":2}");
        // A full purchase maps to AppsFlyer's revenue, content id and currency keys. The partial
        // one lacks currency and revenue and must not be tracked.
        api.logPurchaseAFEvent("af_purchase", "{\"product_id\":\"coins_small\",\"currency\":\"USD\",\"revenue\":\"0.99\"}");
        api.logPurchaseAFEvent("af_purchase_partial", "{\"product_id\":\"coins_small\"}");
        // Tutorial_Done with step 2 is expected with an empty bundle, so the step parameter is not
        // passed on.
        assertEquals(1, logs("FirebaseAnalytics", "logEvent Tutorial_Done Bundle[{}]").size());
        String purchase = logs("AppsFlyerLib", "trackEvent af_purchase ").get(0);
        assertTrue(purchase, purchase.contains("af_revenue=0.99") && purchase.contains("af_content_id=coins_small")
                && purchase.contains("af_currency=USD"));
        assertTrue(logs("AppsFlyerLib", "af_purchase_partial").isEmpty());
        assertEquals(1, logs("FirebaseAnalytics", "logEvent Level_Done Bundle[{level=3}]").size());
        assertTrue(logs("FirebaseAnalytics", "level=4").isEmpty());
        assertEquals(1, logs("AppsFlyerLib", "trackEvent Coins_Bought {amount=5}").size());
        assertEquals(1, logs("AppsFlyerLib", "trackEvent Shop_Open null").size());
        // GA game events go to Firebase under the category name, carrying action, label, value and
        // a fixed screen name.
        String game = logs("FirebaseAnalytics", "logEvent Level ").get(0);
        assertTrue(game, game.contains("action=Win") && game.contains("label=L1") && game.contains("value=3")
                && game.contains("screen=SolitaireGameScene"));
    }

    @Test
    public void billingSupportChecksReachAnalytics() throws Exception {
        StandInStore.install();
        // A refresh of the billing state, as an account change on the device starts one.
        Field handler = IAPManager.class.getDeclaredField("billingHandler");
        handler.setAccessible(true);
        ((Handler) handler.get(IAPManager.getInstance())).sendEmptyMessage(100);
        // Message 100 starts a billing refresh. The loop waits up to about 5 s for the
        // SubscriptionUpdate event, then expects all three support events with support=true.
        for (int i = 0; i < 250 && logs("FirebaseAnalytics", "IAP_SubscriptionUpdateSupported").isEmpty(); i++) {
            Thread.sleep(20);
        }
        for (String event : new String[] {"InAppPurchase", "Subscriptions", "SubscriptionUpdate"}) {
            assertFalse(logs("FirebaseAnalytics", "logEvent IAP_" + event + "Supported Bundle[{support=true}]").isEmpty());
        }
    }

    @Test
    public void scriptErrorsMatchingTheSettingsFiltersAreNotReported() {
        // Only the ReferenceError should be reported; the first two are expected to match the
        // error filters in the settings.
        api.reportJSError("TypeError: t is undefined at main.js:3");
        api.reportJSError("Script error. (line 0)");
        api.reportJSError("ReferenceError: hint is not defined");
        List<String> reported = logs("Crashlytics", "logException");
        assertEquals(1, reported.size());
        assertTrue(reported.get(0).contains("ReferenceError: hint is not defined"));
    }

    private void storeAttribution(String json) {
        // Attribution is read from the appsflyer-data preferences under attributionId. commit
        // writes it before getPublisherData reads it.
        activity.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).edit()
                .putString("attributionId", json).commit();
    }

    @Test
    public void publisherGettersReadTheStoredAttribution() {
        storeAttribution("{\"af_status\":\"Non-organic\",\"media_source\":\"Facebook Ads\",\"campaign\":\"spring\","
                + "\"adset\":\"set1\",\"agency\":\"ag\",\"ad_id\":\"42\",\"campaign_id\":\"c7\",\"af_siteid\":\"s9\"}");
        PublisherData data = api.getPublisherData();
        // The getters return each stored field in the order joined here, and af_status Non-organic
        // becomes install type NON_ORGANIC.
        assertEquals("spring|set1|ag|42|c7|Facebook Ads|s9|NON_ORGANIC", api.getUserCampaign(data) + "|"
                + api.getUserAdSet(data) + "|" + api.getUserAgency(data) + "|" + api.getUserAdId(data) + "|"
                + api.getUserCampaignId(data) + "|" + api.getUserMediaSource(data) + "|" + api.getAFSiteId(data)
                + "|" + api.getUserInstallType(data));
        // A Facebook user needs both a non-organic status and the Facebook Ads media source.
        assertTrue(api.isFacebookUser());

        // Without an install status the media source is not trusted.
        storeAttribution("{\"media_source\":\"Facebook Ads\"}");
        assertFalse(api.isFacebookUser());
        storeAttribution("{\"af_status\":\"Organic\"}");
        assertFalse(api.isFacebookUser());
        activity.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).edit().clear().commit();
        data = api.getPublisherData();
        // With no attribution stored, the string getters return empty strings and the install type
        // is UNKNOWN.
        assertEquals("||UNKNOWN", api.getUserCampaign(data) + "|" + api.getAFSiteId(data) + "|"
                + api.getUserInstallType(data));
        assertFalse(api.isFacebookUser());
    }
}
