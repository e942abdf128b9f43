// Stands in for the store's billing service (the host that answers BillingUtils.createBindIntent()),
// installed under Robolectric as the host would, and for the host's part of the store's buy screen.
// Billing is supported; it owns nothing and every purchase answers unpaid (RESPONSE_CODE 1, user
// cancelled) unless a test's own call markPaid(sku) marks it paid. It signs nothing: signatures are
// empty. Details come only for skus given a price with setPrice; consuming removes an owned purchase.
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.tormerio.iap.billing.BillingUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public class StandInStore extends Service {

    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> prices = new ConcurrentHashMap<>();
    // purchase token -> {item type, sku, purchase data}
    private static final Map<String, String[]> owned = new ConcurrentHashMap<>();
    private static int orders;
    private static volatile Intent buyScreenResult;

    private static final IInAppBillingService.Stub BINDER = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (prices.containsKey(sku)) {
                    details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", prices.get(sku))).toString());
                }
            }
            Bundle answer = answer(0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent result = new Intent().putExtra("RESPONSE_CODE", 1);
            if (paid.contains(sku)) {
                orders++;
                String token = "token-" + orders;
                String data = new JSONObject(Map.of("productId", sku, "orderId", "order-" + orders, "purchaseToken", token,
                        "purchaseTime", System.currentTimeMillis(), "developerPayload", developerPayload)).toString();
                owned.put(token, new String[] {type, sku, data});
                result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                        .putExtra("INAPP_DATA_SIGNATURE", "");
            }
            buyScreenResult = result;
            Bundle answer = answer(0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("standin.StandInStore.BUY_SCREEN"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                                String type, String developerPayload) {
            return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (String[] purchase : owned.values()) {
                if (purchase[0].equals(type)) {
                    skus.add(purchase[1]);
                    data.add(purchase[2]);
                    signatures.add("");
                }
            }
            Bundle answer = answer(0);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return owned.remove(purchaseToken) != null ? 0 : 8;
        }
    };

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return BINDER;
    }

    /**
     * Installs the store as the host would: the bind intent resolves to it and binds to its binder.
     * The store starts out owning nothing, with no prices and nothing paid.
     */
    public static void install() {
        paid.clear();
        prices.clear();
        owned.clear();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.android.vending", StandInStore.class.getName());
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(BillingUtils.createBindIntent(), info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BillingUtils.createBindIntent(), name, BINDER);
    }

    public static void markPaid(String sku) {
        paid.add(sku);
    }

    public static void setPrice(String sku, String price) {
        prices.put(sku, price);
    }

    /**
     * The host's part of a buy: starts the activity the app asked Android to start, and when it
     * opens the store screen, answers with the store screen's result (the one getBuyIntent chose).
     *
     * @return false while the app has asked to start no activity
     */
    public static boolean showBuyScreen() throws ClassNotFoundException {
        Intent intent;
        do {
            // the store screen's own start (no component) is passed over
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        if (intent == null) {
            return false;
        }
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        int response = buyScreenResult.getIntExtra("RESPONSE_CODE", 6);
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                response == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, buyScreenResult);
        return true;
    }
}
