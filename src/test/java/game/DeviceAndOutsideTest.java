/*
 * Checks, under Robolectric, the device, locale and user values that NativeAPI hands to the game
 * script, and the intents it starts for the market page, email feedback and sharing. Each test
 * builds AppActivity or uses the Robolectric application, calls the NativeAPI singleton, then
 * inspects the return values or the next activity recorded by Robolectric's shadows. One test
 * changes the default locale, and it is put back after every test from the value captured when the
 * test instance was built.
 */
package game;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.puzzle.word.travel.AppActivity;
import com.tormerio.app.framework.HSApplication;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndOutsideTest {
    /**
     * JUnit creates a new instance for each test, so this holds the locale in effect before that
     * test, and restoreLocale resets to it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void deviceAndUserInfoReachTheScriptAsBuilt() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        NativeAPI api = NativeAPI.sharedInstance();
        // The locale is set after the activity is built, so locale() and getLanguage() must read
        // the default locale at call time; zh_CN gives "zh_CN" and "zh".
        Locale.setDefault(new Locale("zh", "CN"));
        assertEquals("zh_CN", api.locale());
        assertEquals("zh", api.getLanguage());

        JSONObject audience = new JSONObject(api.getAudienceInfo());
        assertEquals("android", audience.getString("platform"));
        // The region is expected to match the country of the locale set above, here CN.
        assertEquals("CN", audience.getString("region"));
        assertEquals("1.0", audience.getString("app_version"));
        assertEquals("phone", audience.getString("device_type"));
        assertEquals(HSApplication.getInstallationUUID(), audience.getString("user_id"));

        String deviceId = api.getDeviceID();
        // 36 characters is the length of a hyphenated UUID string, and the second call must return
        // the same value, so the ID stays stable across calls.
        assertEquals(36, deviceId.length());
        assertEquals(deviceId, api.getDeviceID());
        assertEquals("{\"bottom\":0,\"top\":0,\"left\":0,\"right\":0}", api.getSafeAreaInsets());
        float density = activity.getResources().getDisplayMetrics().density;
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The expected values follow the formulas: 100 dp in pixels plus 0.5, divided by the
        // screen width. For example, density 1.0 and width 320 give 100.5 / 320 ≈ 0.314. The
        // location ratio is (height − 50 dp in pixels + 0.5) / height.
        assertEquals((density * 100 + 0.5f) / width, api.getBannerWidthRatio(100), 1e-6);
        assertEquals((height - density * 50 + 0.5f) / height, api.getBannerLocationHeightRatio(50), 1e-6);
    }

    @Test
    public void gotoMarketOpensTheMarketAppOrElseTheWebPage() {
        Application app = RuntimeEnvironment.getApplication();
        // No app is registered for the market scheme yet, so gotoMarket falls back to the web
        // store page.
        NativeAPI.sharedInstance().gotoMarket();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.puzzle.word.travel", web.getDataString());

        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.puzzle.word.travel"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "market.app";
        info.activityInfo.name = "Market";
        // Registering a resolver for the market intent makes it resolvable, so the second call
        // opens the market URI instead of the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, info);
        NativeAPI.sharedInstance().gotoMarket();
        assertEquals("market://details?id=com.puzzle.word.travel", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void sendEmailAndShareStartTheirIntents() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        NativeAPI.sharedInstance().sendEmail("settings");
        // Idling the main looper lets any work sendEmail posted there run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // sendEmail starts a chooser, and the email intent itself travels in the chooser's
        // EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:feedback@wordtravel.example", email.getDataString());
        String subject = email.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject must start with the app name and version 1.0 and end with the argument
        // passed to sendEmail in parentheses; the middle part is not checked.
        assertTrue(subject, subject.startsWith("Word Travel(1.0)(") && subject.endsWith("(settings)"));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("From User: " + HSApplication.getInstallationUUID()));

        NativeAPI.sharedInstance().shareAppLinkViaFacebook();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the presence of a share text is checked, not its content.
        assertNotEquals(null, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
