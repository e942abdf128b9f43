/*
 * Covers in-app billing against StandInStore and StandInServer: billing state refreshes, price
 * loading for the shop, purchase failures, refusal of server-side verification, restore, and
 * on-device verification. Tests reach into IAPManager and IAPNewManager by reflection to trigger
 * refreshes on the billing handler and to inspect the retry handler. Results arrive on other
 * threads and the main looper, so waitFor polls a condition while idling the looper, and script()
 * finds callback scripts in the captured bridge log by their parts. In each test the store is
 * installed and products marked paid before any purchase starts.
 */
package game.iap_new;

import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.puzzle.word.travel.AppActivity;
import com.tormerio.iap.IAPManager;
import com.tormerio.commons.base.HSBundle;
import com.tormerio.commons.event.EventManager;
import com.tormerio.iap.PurchaseBundle;
import com.tormerio.iap.billing.OwnedProductStore;

import game.NativeAPI;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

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

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IAPNewManagerTest {

    @Before
    public void setUp() {
        StandInServer.start();
    }

    /**
     * Callbacks still in flight run between tests; with the script off they are dropped instead of
     * reaching the next test as scripts.
     */
    @After
    public void turnTheScriptOff() {
        NativeAPI.sharedInstance().disableJs();
    }

    private static void launchGame() {
        Robolectric.buildActivity(AppActivity.class).setup();
        NativeAPI.sharedInstance().onJSInitied();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        boolean met = done.call();
        // The condition is checked once, then over up to 1000 rounds of idling and a 10 ms sleep,
        // about 10 s, before the assertion fails.
        for (int i = 0; i < 1000 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            met = done.call();
        }
        assertTrue(met);
    }

    /** Index of the first script call holding every part, or -1. */
    private static int script(String... parts) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge");
        for (int i = 0; i < items.size(); i++) {
            int found = 0;
            for (String part : parts) {
                found += items.get(i).msg.contains(part) ? 1 : 0;
            }
            if (found == parts.length) {
                // Because it returns the first match, comparing two indices shows the order in
                // which callbacks reached the script.
                return i;
            }
        }
        return -1;
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static ArrayList<String> ownedAtStore() throws Exception {
        // Binds a new StandInStore directly and asks, at API version 3, for owned inapp items; the
        // list becomes empty once a purchase is consumed.
        return IInAppBillingService.Stub.asInterface(new StandInStore().onBind(null))
                .getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void billingStateFollowsTheStore() throws Exception {
        // Before StandInStore is installed, no billing service is available.
        assertFalse(IAPNewManager.sharedInstance().isServiceAvailable());
        StandInStore.install();
        // An array holder lets the lambda store the four reported flags.
        final boolean[][] heard = {null};
        IAPManager.getInstance().setStateListener((available, inApp, subs, subsUpdate) ->
                heard[0] = new boolean[] {available, inApp, subs, subsUpdate});
        // A refresh, as an account change on the device starts one.
        ((Handler) field(IAPManager.class, IAPManager.getInstance(), "billingHandler")).sendEmptyMessage(100);
        // Waits until the in-app flag is true, then expects all four flags to be true.
        waitFor(() -> heard[0] != null && heard[0][1]);
        assertArrayEquals(new boolean[] {true, true, true, true}, heard[0]);
        assertTrue(IAPNewManager.sharedInstance().isInAppPurchaseSupported());

        // A session start refreshes it again, once the refreshes on their way have ended.
        for (int i = 0; i < 4; i++) {
            // Posting a latch countdown to billingHandler and waiting for it, four times, drains
            // refreshes already queued on the billing thread. Idling the main looper then delivers
            // their results, so they are not counted after the listener is replaced.
            CountDownLatch billingThreadDone = new CountDownLatch(1);
            ((Handler) field(IAPManager.class, IAPManager.getInstance(), "billingHandler")).post(billingThreadDone::countDown);
            billingThreadDone.await();
            shadowOf(Looper.getMainLooper()).idle();
        }
        final int[] refreshes = {0};
        IAPManager.getInstance().setStateListener((available, inApp, subs, subsUpdate) -> refreshes[0]++);
        EventManager.post("hs.app.session.SESSION_START", new HSBundle());
        // The session start is expected to report the billing state exactly twice.
        waitFor(() -> refreshes[0] == 2);
    }

    @Test
    public void pricesReachTheShop() throws Exception {
        StandInStore.install();
        // No price is set for coins_large, so it must stay out of the map.
        StandInStore.setPrice("coins_small", "$0.99");
        StandInStore.setPrice("remove_ads", "$2.99");
        launchGame();
        Map<String, String> prices = ShopDatasManager.sharedInstance().getSkuDetailsMap();
        // The same map instance is polled, so it is filled in place as prices arrive.
        waitFor(() -> "$0.99".equals(prices.get("coins_small")));
        assertEquals("$2.99", prices.get("remove_ads"));
        assertFalse(prices.containsKey("coins_large"));
    }

    @Test
    public void unpaidPurchaseFailsWithTheStoresCodeAndASecondOneMeanwhileIsRefused() throws Exception {
        StandInStore.install();
        launchGame();
        NativeAPI.sharedInstance().purchase("coins_small");
        NativeAPI.sharedInstance().purchase("coins_large");
        waitFor(StandInStore::showBuyScreen);
        // The unpaid purchase ends with the store's code 1, User Canceled. coins_large, asked for
        // while that purchase was running, is refused with -2000, Is Purchasing.
        waitFor(() -> script("onPurchaseFailure", "'sku':'coins_small'", "'errorCode':'1'", "User Canceled") >= 0);
        assertTrue(script("onPurchaseFailure", "'sku':'coins_large'", "'errorCode':'-2000'", "Is Purchasing") >= 0);
        assertEquals(-1, script("onPurchaseSucceed"));
    }

    @Test
    public void paidPurchaseIsRefusedByTheServerAndConsumed() throws Exception {
        StandInStore.install();
        // Marked paid, the purchase completes, so onPurchaseSucceed comes first and the server's
        // 400 refusal follows.
        StandInStore.markPaid("coins_small");
        launchGame();
        NativeAPI.sharedInstance().purchase("coins_small");
        waitFor(StandInStore::showBuyScreen);
        waitFor(() -> script("onPurchaseVerificationFailed", "'sku':'coins_small'", "'errorCode':'400'") >= 0);
        assertTrue(script("onPurchaseSucceed('coins_small')") >= 0);
        assertTrue(script("onPurchaseSucceed") < script("onPurchaseVerificationFailed"));
        // Refused is final: no retry is queued.
        assertFalse(((Handler) field(IAPNewManager.class, IAPNewManager.sharedInstance(), "verifyRetryHandler")).hasMessages(0));
        // The refused purchase is still consumed, so the store stops listing it.
        waitFor(() -> ownedAtStore().isEmpty());
    }

    @Test
    public void restoredPaidPurchaseIsOwnedButRefused() throws Exception {
        StandInStore.install();
        StandInStore.markPaid("remove_ads");
        // Clearing the saved owned products means ownership can only come back from the store.
        OwnedProductStore.saveOwnedProducts(null);
        launchGame();
        NativeAPI.sharedInstance().purchase("remove_ads");
        waitFor(StandInStore::showBuyScreen);
        waitFor(() -> script("onPurchaseVerificationFailed", "'sku':'remove_ads'") >= 0);
        // With verification refused, the purchase is not counted as owned.
        assertFalse(NativeAPI.sharedInstance().hasPurchased("remove_ads"));

        NativeAPI.sharedInstance().restore();
        waitFor(() -> script("onRestoreFailure", "'sku':'remove_ads'", "'errorCode':'400'") >= 0);
        // Restore finds remove_ads at the store and marks it owned, while verification still
        // reports 400 and no restore success is sent.
        assertTrue(NativeAPI.sharedInstance().hasPurchased("remove_ads"));
        assertEquals(-1, script("onRestoreSucceed"));
    }

    @Test
    public void onDeviceVerificationIsRefusedForWantOfAKey() throws Exception {
        StandInStore.install();
        StandInStore.markPaid("coins_large");
        // failed[0] holds the code and failed[1] the description. A verify success writes
        // "verified", so it would also fail the comparison.
        final Object[] failed = {null, null};
        // The workflow is started directly on IAPManager with null arguments. On-device
        // verification must fail with 400 because no signature public key is set.
        IAPManager.getInstance().startWorkflow(0, "coins_large", null, null, null, new IAPManager.PurchaseCallback() {
            public void onPurchaseSucceeded(PurchaseBundle item) {
            }

            public void onPurchaseFailed(String sku, int errorCode, String errorDesc) {
                failed[1] = errorDesc;
            }

            public void onVerifySucceeded(PurchaseBundle item, JSONObject userInfo) {
                failed[1] = "verified";
            }

            public void onVerifyFailed(PurchaseBundle item, int errorCode, String errorDesc) {
                failed[0] = errorCode;
                failed[1] = errorDesc;
            }
        }, null);
        waitFor(StandInStore::showBuyScreen);
        waitFor(() -> failed[1] != null);
        assertArrayEquals(new Object[] {400, "signaturePublicKey is null"}, failed);
    }
}
