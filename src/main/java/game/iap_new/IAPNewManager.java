/*
 * Wraps the billing library for the game. On init it registers the product ids that
 * ShopDatasManager loaded and queries their prices back into ShopDatasManager; later it runs
 * purchases and restores and passes each outcome to NativeAPI. Successful verifications from
 * purchase and restore both go through one order-id set, so an order already reported is not
 * reported again. Restored products verified before the script side is ready are queued until
 * jsFinishReady delivers them. Verification failures other than code 400 schedule one restore 30
 * seconds later on the main thread.
 */
package game.iap_new;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tormerio.commons.base.Logger;
import com.tormerio.iap.IAPManager;
import com.tormerio.iap.PurchaseBundle;
import com.tormerio.iap.workflow.model.SkuDetails;
import com.tormerio.iap.workflow.task.ConsumeTask;
import com.tormerio.iap.workflow.task.PurchaseVerifyTask;

import game.NativeAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPNewManager {

    /**
     * Holds product ids restored while NativeAPI reported the script side not ready; jsFinishReady
     * drains it in arrival order.
     */
    private ArrayList<String> restoreSuccessPids = new ArrayList<>();
    /**
     * Maps order id to product id for every verification already forwarded; addSuccessVerifyOrder
     * checks it.
     */
    private HashMap<String, String> successVerifyOrders = new HashMap<>();
    private HashMap<String, String> inProcessRestoreProducts = new HashMap<>();

    private final static int MESSAGE_RESTORE = 0;
    /**
     * Read once when the singleton is built; ShopDatasManager's getters return its own lists, so
     * both classes share the same list objects.
     */
    private ArrayList<String> consumableIDS = ShopDatasManager.sharedInstance().getShopConsumableProductIds();
    private ArrayList<String> noConsumalesIDS = ShopDatasManager.sharedInstance().getShopNoconsumableProductIds();


    /**
     * Bound to the main looper, so a delayed retry calls restore() on the UI thread whatever
     * thread scheduled it.
     */
    private Handler verifyRetryHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == MESSAGE_RESTORE) {
                restore();
            }
        }
    };

    private IAPNewManager() {
    }

    private static IAPNewManager _instance;

    /**
     * Creates the instance on first call; building it also builds ShopDatasManager, which loads
     * the product id lists from config.
     */
    public static IAPNewManager sharedInstance() {
        if (_instance == null) {
            _instance = new IAPNewManager();
        }
        return _instance;
    }

    private void consume(PurchaseBundle bundle) {
        new ConsumeTask().consume(bundle);

    }

    /**
     * The library gets the two id lists first, then the listener is set and the price query
     * starts, so call this before purchase or restore.
     */
    public void initIAP() {
        IAPManager.getInstance().setSkuLists(consumableIDS, noConsumalesIDS);
        Logger.log("zq_iap  initIAP 1  " + consumableIDS);

        setIAPStateListener();
        querySkuDetails();
    }

    public boolean isServiceAvailable() {
        return IAPManager.getInstance().isBillingServiceAvailable();
    }

    public boolean isInAppPurchaseSupported() {
        return IAPManager.getInstance().isInAppPurchaseSupported();
    }

    public void setIAPStateListener() {
        IAPManager.getInstance().setStateListener(new IAPManager.IAPStateListener() {
            @Override
            public void onNewIAPState(boolean isBillingServiceAvailable, boolean isInAppPurchaseSupported, boolean isSubscribeSupported, boolean isSubscriptionUpdateSupported) {

            }
        });
    }

    /**
     * Both kinds of ids go into one query, and on success the details go to ShopDatasManager,
     * which keeps each price by product id. A failed query is only logged, so prices stay empty
     * until a later call, such as the one ShopDatasManager.getSkuDetailsMap makes when its map is
     * empty.
     */
    public void querySkuDetails() {
        ArrayList<String> skuLists = new ArrayList<>();
        skuLists.addAll(consumableIDS);
        skuLists.addAll(noConsumalesIDS);

        IAPManager.getInstance().queryProducts(0, skuLists, new IAPManager.QueryCallback() {
            @Override

            public void onQuerySucceeded(Map<String, SkuDetails> skuDetailsMap) {
                ShopDatasManager.sharedInstance().setSkuDetailsMap(skuDetailsMap);

            }

            @Override
            public void onQueryFailed(int responseCode, String message) {
                Logger.log("zq_iap  onQueryFailed ====   " + message);
            }

        }, null);

    }

    public void purchase(String productId) {
        // The device id goes along as extra data; if putting it fails, the purchase still runs
        // with an empty object.
        String deviceId = NativeAPI.sharedInstance().getDeviceID();
        JSONObject extraData = new JSONObject();
        try {
            extraData.put("device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        IAPManager.getInstance().purchase(productId, extraData, new IAPManager.PurchaseCallback() {
            @Override
            public void onPurchaseSucceeded(PurchaseBundle purchaseBundle) {
                Logger.log("zq_iap  onPurchaseSucceeded 1  "+ productId);
                NativeAPI.sharedInstance().onPurchaseSuccess(productId);
            }

            @Override
            public void onPurchaseFailed(String productId, int responseCode, String errorMessage) {
                HashMap<String, String> paramsMap = new HashMap<>();
                paramsMap.put("sku", productId);
                paramsMap.put("errorCode", Integer.toString(responseCode));
                paramsMap.put("errorMessage", errorMessage);
                Logger.log("zq_iap  onPurchaseFailed 1  " + paramsMap);
                NativeAPI.sharedInstance().onPurchaseFailure(paramsMap);
            }

            @Override
            public void onVerifySucceeded(PurchaseBundle purchaseBundle, JSONObject iapVerifyRes) {
                Logger.log("zq_iap  onVerifySucceeded 1  "+ productId);
                // Drops an order id already seen by either purchase or restore, so NativeAPI hears
                // of each order's verification once.
                if (!addSuccessVerifyOrder(purchaseBundle)) {
                    return;
                }
                NativeAPI.sharedInstance().onVerificationSuccess(productId);
            }

            @Override
            public void onVerifyFailed(PurchaseBundle purchaseBundle, int errorCode, String errorMessage) {
                HashMap<String, String> paramsMap = new HashMap<>();
                paramsMap.put("sku", purchaseBundle.getSku());
                paramsMap.put("errorCode", Integer.toString(errorCode));
                paramsMap.put("errorMessage", errorMessage);
                Logger.log("zq_iap  onVerifyFailed 1  " + paramsMap);
                //retry restore 30 seconds later unless the purchase was rejected
                if (errorCode != 400) {
                    // Removing any pending retry first keeps at most one queued restore, so
                    // several failures in a row collapse into one restore 30 seconds after the
                    // last of them.
                    verifyRetryHandler.removeMessages(MESSAGE_RESTORE);
                    verifyRetryHandler.sendEmptyMessageDelayed(MESSAGE_RESTORE, 30000);
                }
                NativeAPI.sharedInstance().onVerificationFailure(paramsMap);
            }
        }, null);
    }

    /**
     * Results arrive through the listener, and a failure other than code 400 schedules another
     * restore through the same handler, so restores repeat every 30 seconds while verification
     * keeps failing that way.
     */
    public void restore() {
        IAPManager.getInstance().restorePurchases(new PurchaseVerifyTask.VerifyListener() {

            @Override
            public void onVerifySucceeded(PurchaseBundle purchaseBundle, JSONObject iapVerifyRes) {
                String productId = purchaseBundle.getSku();
                Logger.log("zq_iap  onVerifySucceeded restore ", productId);
                inProcessRestoreProducts.remove(productId);
                if (!addSuccessVerifyOrder(purchaseBundle)) {
                    return;
                }
                // Before the script side is ready the id is queued instead of sent, and
                // jsFinishReady forwards it later.
                if (!NativeAPI.sharedInstance().getIsJSReady()) {
                    restoreSuccessPids.add(purchaseBundle.getSku());
                }else {
                    NativeAPI.sharedInstance().onRestoreSucceed(productId);
                }
            }

            @Override
            public void onVerifyFailed(PurchaseBundle purchaseBundle, int errorCode, String errorMessage) {

                String productId = purchaseBundle.getSku();
                inProcessRestoreProducts.remove(productId);

                HashMap<String, String> paramsMap = new HashMap<>();
                paramsMap.put("sku", productId);
                paramsMap.put("errorCode", Integer.toString(errorCode));
                paramsMap.put("errorMessage", errorMessage);
                Logger.log("zq_iap  onVerifyFailed restore "+paramsMap);
                if (errorCode != 400) {
                    verifyRetryHandler.removeMessages(MESSAGE_RESTORE);
                    verifyRetryHandler.sendEmptyMessageDelayed(MESSAGE_RESTORE, 30000);
                }
                NativeAPI.sharedInstance().onRestoreFailure(paramsMap);
            }
        });
    }

    /**
     * Records the order and returns true only the first time its id is seen; the same order
     * verified by a purchase and then by a restore yields true, then false.
     */
    private boolean addSuccessVerifyOrder(PurchaseBundle purchaseBundle) {
        if (successVerifyOrders.containsKey(purchaseBundle.getOrderId())) {
            return false;
        }
        successVerifyOrders.put(purchaseBundle.getOrderId(), purchaseBundle.getSku());
        return true;
    }

    private void clearRestoreCache() {
        successVerifyOrders.clear();
        inProcessRestoreProducts.clear();
    }

    /**
     * Sends every queued id in arrival order, then empties the queue, so a second call sends
     * nothing.
     */
    public void jsFinishReady() {
        if (restoreSuccessPids.size() > 0) {
            for (int i = 0; i < restoreSuccessPids.size(); i++) {
                String productId = restoreSuccessPids.get(i);
                NativeAPI.sharedInstance().onRestoreSucceed(productId);
            }
            restoreSuccessPids.clear();
        }
    }
}
