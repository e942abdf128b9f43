/*
 * Drives banner, express view, interstitial and reward ads through NativeAPI and checks the views
 * in the banner container and the callback scripts sent to the game. launch installs StandInStore,
 * builds AppActivity and marks the script initialized. scripts() idles the main looper and returns
 * every bridge script logged so far as one string, so checks see the whole test's scripts, not
 * only new ones. After each test the script is disabled so late callbacks are dropped.
 */
package game.adhelpers;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.puzzle.word.travel.AppActivity;
import com.puzzle.word.travel.R;

import game.NativeAPI;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.StandInStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * This is a singleton, so helper show/hide state carries between calls; each show in these
     * tests is paired with a hide.
     */
    private final NativeAPI api = NativeAPI.sharedInstance();

    private ActivityController<AppActivity> launch() {
        StandInStore.install();
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        api.onJSInitied();
        return controller;
    }

    private static String scripts() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            scripts.add(item.msg);
        }
        return scripts.toString();
    }

    /**
     * Callbacks still in flight run between tests; with the script off they are dropped instead of
     * reaching the next test as scripts.
     */
    @After
    public void turnTheScriptOff() {
        api.disableJs();
    }

    @Test
    public void bannerAndExpressViewFillTheBannerContainer() {
        // Banners and express views share this banner_ad_container.
        FrameLayout container = launch().get().findViewById(R.id.banner_ad_container);
        api.showBanner();
        // The result is discarded; the call only idles the looper so posted view changes happen
        // before the checks.
        scripts();
        assertTrue(BannerHelper.getInstance().isShowing());
        assertEquals(1, container.getChildCount());
        api.hideBanner();
        scripts();
        assertFalse(BannerHelper.getInstance().isShowing());
        api.showBanner();
        scripts();
        assertTrue(BannerHelper.getInstance().isShowing());
        // The second show is checked one level down: the container's first child must hold exactly
        // one view.
        assertEquals(1, ((ViewGroup) container.getChildAt(0)).getChildCount());
        api.hideBanner();
        scripts();

        api.showExpress("Banner");
        assertTrue(scripts().contains("window.PlatformAPI.onBannerReadyOk('');"));
        assertTrue(ExpressViewHelper.sharedInstance().isShowing());
        assertEquals(1, container.getChildCount());
        api.hideExpress();
        scripts();
        // Hiding the express view must empty the container, while hideBanner is checked only
        // through isShowing.
        assertEquals(0, container.getChildCount());
        api.showExpress("Banner");
        scripts();
        assertTrue(ExpressViewHelper.sharedInstance().isShowing());
        assertEquals(1, ((ViewGroup) container.getChildAt(0)).getChildCount());
        api.hideExpress();
        scripts();
        // A failed banner preparation must reach the script as onBannerReadyFalse.
        api.onAdBannerPrepareFalse();
        assertTrue(scripts().contains("window.PlatformAPI.onBannerReadyFalse('');"));
    }

    @Test
    public void interstitialPlaysFromTheFilledPoolAndAnEmptyPoolFails() {
        launch();
        api.tryLoadInterstitialAd("Interstitial");
        scripts();
        assertTrue(api.getInterstitialAdCount("Interstitial") > 0);
        api.showInterstitial("");
        String scripts = scripts();
        // The regex requires start, display with ok true, and finished with rewarded true, in that
        // order, anywhere in the log.
        assertTrue(scripts, scripts.matches(".*onInterstitialAdStartShow\\(.*onInterstitialDisplay\\(.*'ok':'true'.*"
                + "onInterstitialAdFinished\\(\\{'rewarded':true}\\);.*"));

        // The NoFill unit was never loaded, so this show is expected to fail.
        api.showInterstitial("NoFill");
        scripts = scripts();
        assertTrue(scripts, scripts.contains("window.PlatformAPI.tryShowInterstitialFailed('');"));
        // The failure starts an extra fill, so the next show finds an ad.
        assertTrue(scripts, scripts.contains("onPreloadInterstitialAd({'preload_type':'extra'})"));
        // After the extra fill, the NoFill pool holds exactly one ad.
        assertEquals(1, api.getInterstitialAdCount("NoFill"));
    }

    @Test
    public void rewardPlaysAndItsOutcomeReachesTheScriptOnResume() {
        ActivityController<AppActivity> controller = launch();
        api.tryLoadRewardAds("Reward");
        scripts();
        // A pool that holds an ad is not filled again.
        assertEquals(1, api.tryLoadRewardAds("Reward"));
        scripts();
        assertEquals(1, api.tryLoadRewardAds("Reward"));
        // The outcome is not sent while the ad plays; pausing and resuming the activity delivers
        // onRewardFinish.
        api.showReward("Reward", 10);
        String scripts = scripts();
        assertTrue(scripts, scripts.contains("rewardVideoStartShow("));
        assertTrue(scripts, scripts.contains("onRewardVideoDisplay("));
        assertFalse(scripts, scripts.contains("onRewardFinish"));
        controller.pause().resume();
        scripts = scripts();
        assertTrue(scripts, scripts.contains("window.PlatformAPI.onRewardFinish({'finish':true});"));
        // Reported once: a later resume adds nothing.
        controller.pause().resume();
        // Equal split counts mean no new onRewardFinish appeared anywhere in the log after the
        // second resume.
        assertEquals(scripts.split("onRewardFinish").length, scripts().split("onRewardFinish").length);

        // Another unit plays its own pool's ad.
        api.tryLoadRewardAds("ShopReward");
        scripts();
        api.showReward("ShopReward", 10);
        scripts();
        // Showing ShopReward takes its only ad, leaving that pool at 0; it does not draw from the
        // Reward pool.
        assertEquals(0, RewardVideoHelper.getInstance().getRewardAdCountsInAdPool("ShopReward"));
        controller.pause().resume();
        scripts();
    }
}
