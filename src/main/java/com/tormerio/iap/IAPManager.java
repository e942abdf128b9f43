package com.tormerio.iap;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.android.vending.billing.IInAppBillingService;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.base.HSBundle;
import com.tormerio.commons.base.Logger;
import com.tormerio.commons.event.EventListener;
import com.tormerio.commons.event.EventManager;
import com.tormerio.iap.billing.BillingUtils;
import com.tormerio.iap.billing.DebugLog;
import com.tormerio.iap.billing.OwnedProductStore;
import com.tormerio.iap.billing.ServiceBinder;
import com.tormerio.iap.workflow.InventoryFlow;
import com.tormerio.iap.workflow.PurchaseFlow;
import com.tormerio.iap.workflow.model.Inventory;
import com.tormerio.iap.workflow.model.SkuDetails;
import com.tormerio.iap.workflow.task.ProductQueryTask;
import com.tormerio.iap.workflow.task.PurchaseVerifyTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * In-app purchase and subscriptions management.
 */
public class IAPManager
{

    /**
     * Callback interface for IAPManager's state change.
     *
     * @see IAPManager#setStateListener(IAPStateListener)
     * @see IAPManager#setStateListener(IAPStateListener, Handler)
     */
    public interface IAPStateListener
    {
        /**
         * Callback when In-app purchase and Subscriptions' state changed.
         *
         * @param isAvailable              Billing service available
         * @param isInAppSupported         In-app purchase support
         * @param isSubscriptionsSupported Subscriptions support
         * @param isSubscriptionUpdateSupported
         *                                 Subscription upgrade/downgrade support
         */
        void onNewIAPState(boolean isAvailable, boolean isInAppSupported, boolean isSubscriptionsSupported,
                           boolean isSubscriptionUpdateSupported);
    }

    /**
     * Callback interface for purchase results.
     *
     * @see IAPManager#purchase(String, JSONObject, PurchaseCallback, Handler)
     */
    public interface PurchaseCallback
    {

        /**
         * called when user successfully purchased an item.
         *
         * @param item purchased item.
         */
        void onPurchaseSucceeded(PurchaseBundle item);

        /**
         * called when user failed to buy an item.
         *
         * @param sku         the sku that failed to buy.
         * @param errorCode   error code
         * @param errorDesc   an error description
         */
        void onPurchaseFailed(String sku, int errorCode, String errorDesc);

        /**
         * called after item was verified successfully.
         *
         * @param item        purchased item.
         * @param userInfo    the user info returned with the verification.
         */
        void onVerifySucceeded(PurchaseBundle item, JSONObject userInfo);

        /**
         * called after verification of the item failed.
         *
         * @param item        purchased item.
         * @param errorCode   error code
         * @param errorDesc   an error description
         */
        void onVerifyFailed(PurchaseBundle item, int errorCode, String errorDesc);
    }

    /**
     * Callback interface for workflows.
     */
    public interface WorkflowCallback
    {
        void onQuerySucceeded(Inventory inventory);
        void onQueryFailed(int errorCode, String errorDesc);
    }

    /**
     * Callback interface for query products information from Google Play.
     *
     * @see IAPManager#queryProducts(int, java.util.ArrayList, QueryCallback, Handler)
     */
    public interface QueryCallback
    {
        /**
         * Called when the query has succeed and skuDetails has been returned.
         *
         * @param skuDetails map of the skus and their details.
         */
        void onQuerySucceeded(Map<String, SkuDetails> skuDetails);

        /**
         * Called when the query has failed.
         *
         * @param errorCode      error code of Google Play, for details please read <a href='http://developer.android.com/google/play/billing/billing_reference.html'>Billing Reference</a>
         * @param errorDesc      error description, basically correspond to the errorCode param.
         */
        void onQueryFailed(int errorCode, String errorDesc);
    }

    /**
     * On each session start, logs the event and posts message 200 to the billing-thread handler,
     * which refreshes the state.
     */
    private EventListener sessionListener = new EventListener()
    {
        public void onReceive(String eventName, HSBundle hsBundle)
        {
            DebugLog.log("event:" + eventName + " hsBundle:" + hsBundle);
            billingHandler.sendEmptyMessage(200);
        }
    };

    /**
     * Private constructor to make singleton
     * Refreshes state from billing service.
     */
    private IAPManager()
    {
        DebugLog.startTiming("HSIAPManager");
        // Must run before the handler below asks billingThread for its looper.
        BillingUtils.startThreads();
        // All messages, and so every state refresh, run on the billing thread rather than on the
        // caller's thread.
        billingHandler = new Handler(BillingUtils.billingThread.getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // refresh request, and 200 from the session listener
                    case 100:
                    case 200:
                        refreshBillingServiceState();
                        break;
                }
            }
        };
        final AccountManager accountManager = AccountManager.get(HSApplication.getContext());
        // Any account change on the device triggers a state refresh through billingHandler; false
        // means no callback at registration, so the first refresh is posted explicitly below.
        accountManager.addOnAccountsUpdatedListener(new OnAccountsUpdateListener()
            {
                @Override
                public void onAccountsUpdated(Account[] accounts)
                {
                    Logger.debug("LibIAP", "accounts:" + accounts.length);
                    for (Account account : accounts)
                    {
                        Logger.debug("LibIAP", "account:" + account.name + " type:" + account.type + " " + account);
                    }
                    billingHandler.sendEmptyMessage(100);
                }
            }, billingHandler, false);
        // refresh state upon created.
        billingHandler.sendEmptyMessage(100);
        EventManager.register("hs.app.session.SESSION_START", sessionListener);
        // Provisional values: both flags only reflect whether a billing service resolves, until
        // the posted refresh replaces them with real support checks.
        inAppPurchaseSupported = isBillingServiceAvailable();
        subscriptionsSupported = isBillingServiceAvailable();
    }

    /**
     * Holder of the IAPManager instance.
     */
    private static class InstanceHolder
    {
        /**
         * Built on the first getInstance call; construction starts threads, registers listeners
         * and posts the first refresh.
         */
        private static final IAPManager INSTANCE = new IAPManager();
    }
    private Handler billingHandler;

    /**
     * Volatile because the billing thread writes these in onConnected while callers read them from
     * their own threads.
     */
    private volatile IInAppBillingService billingService;
    private volatile boolean inAppPurchaseSupported = false;
    private volatile boolean subscriptionsSupported = false;
    private volatile boolean subscriptionUpdateSupported = false;
    private IAPStateListener stateListener;
    private Handler stateHandler;

    /**
     * Get the instance of IAPManager.
     *
     * @return instance of IAPManager
     *
     * @see IAPManager
     */
    public static IAPManager getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Sets up the skus of in app items and subscription items.
     * A null or empty list leaves the current skus of that kind unchanged.
     *
     * @param inAppSkuList a list of all Skus of in app items.
     * @param subsSkuLists a list of all Skus of subscription items.
     */
    public void setSkuLists(List<String> inAppSkuList, List<String> subsSkuLists)
    {
        // A non-empty list replaces the stored skus of that kind wholesale rather than merging
        // into them.
        if (inAppSkuList != null && inAppSkuList.size() > 0)
        {
            OwnedProductStore.inAppSkus.clear();
            OwnedProductStore.inAppSkus.addAll(inAppSkuList);
        }

        if (subsSkuLists != null && subsSkuLists.size() > 0)
        {
            OwnedProductStore.subsSkus.clear();
            OwnedProductStore.subsSkus.addAll(subsSkuLists);
        }
    }

    /**
     * @return <strong>true</strong> if in app billing service is available, <strong>false</strong> otherwise
     *
     * @see {@link IAPStateListener#onNewIAPState(boolean, boolean, boolean, boolean)}
     * @see {@link PackageManager#queryIntentServices(android.content.Intent, int)}
     */
    public boolean isBillingServiceAvailable()
    {
        // Looked up on every call, not cached; true only means some installed service answers the
        // billing bind intent, not that billing is supported.
        PackageManager packageManager = HSApplication.getContext().getPackageManager();
        List<ResolveInfo> intentServices = packageManager.queryIntentServices(
            BillingUtils.createBindIntent(), 0);
        return !(intentServices == null || intentServices.isEmpty());
    }

    /**
     * @return true if the product is among the owned products OwnedProductStore keeps
     */
    public boolean hasPurchased(String productId)
    {
        return OwnedProductStore.getOwnedProducts().contains(productId);
    }

    /**
     * returns true if In-app purchase is supported on the device.
     *
     * @return <strong>true</strong> if in app purchase is available, <strong>false</strong> otherwise
     *
     * @see {@link IAPStateListener#onNewIAPState(boolean, boolean, boolean, boolean)}
     */
    public boolean isInAppPurchaseSupported()
    {
        return inAppPurchaseSupported;
    }

    /**
     * Register IAPStateListener with the default callback handler.
     *
     * @param listener the state change listener
     */
    public void setStateListener(IAPStateListener listener)
    {
        // A null handler is left to BillingUtils.getCallbackHandler to resolve.
        setStateListener(listener, null);
    }

    /**
     * Register IAPStateListener and notify it of the current state.
     *
     * @param listener        the state change listener
     * @param handler callback Handler
     */
    public synchronized void setStateListener(IAPStateListener listener, Handler handler)
    {
        // Only one listener is kept; a new call replaces the previous listener and handler.
        this.stateListener = listener;
        this.stateHandler = BillingUtils.getCallbackHandler(handler);
        // Fires right away with the current flags, which may still be the provisional values from
        // construction.
        notifyStateChanged();
    }

    /**
     * @param verificationMode 0 to verify the purchase on the device, 1 on the server
     * @param sku            packet/item name to be bought
     * @param upgradeSkus    old skus that upgrade from.
     * @param purchaseType   {@link PurchaseBundle.PurchaseType#SERVICE} or {@link PurchaseBundle.PurchaseType#GIFT}
     * @param userInfo       this will be returned by callback function after the item has been verified.
     * @param purchaseCallback callback for purchase result.
     * @param handler        callback handler
     *
     * @see {@link PurchaseFlow#startPurchase(int, String, ArrayList, PurchaseBundle.PurchaseType,
     * JSONObject, PurchaseCallback, Handler)}
     */
    public void startWorkflow(int verificationMode, String sku, ArrayList<String> upgradeSkus,
                              PurchaseBundle.PurchaseType purchaseType, JSONObject userInfo,
                              PurchaseCallback purchaseCallback, Handler handler)
    {
        // Each call gets its own PurchaseFlow.
        PurchaseFlow purchaseFlow = new PurchaseFlow();
        purchaseFlow.startPurchase(verificationMode, sku, upgradeSkus, purchaseType, userInfo, purchaseCallback, handler);
    }

    /**
     * start in app purchase flow.
     *
     * @param sku            packet/item name to be bought
     * @param userInfo       this will be returned by callback function after the item has been verified.
     * @param purchaseCallback callback for purchase result.
     * @param handler        callback handler
     *
     * @see {@link IAPManager#startWorkflow(int, String, ArrayList, PurchaseBundle.PurchaseType,
     * JSONObject, PurchaseCallback, Handler)}
     */
    public void purchase(String sku, JSONObject userInfo,
                         PurchaseCallback purchaseCallback, Handler handler)
    {
        // Plain purchases pass no upgrade skus and no purchase type.
        startWorkflow(1, sku,
            null, null, userInfo, purchaseCallback, handler);
    }

    /**
     * restore purchases.
     *
     * @param verifyListener verification callback.
     *
     * @see {@link InventoryFlow#restorePurchases(PurchaseVerifyTask.VerifyListener)}
     */
    public void restorePurchases(PurchaseVerifyTask.VerifyListener verifyListener)
    {
        // Each restore runs in its own InventoryFlow.
        InventoryFlow flow = new InventoryFlow();
        flow.restorePurchases(verifyListener);
    }

    public void queryProducts(int billingVersion, ArrayList<String> skuList, QueryCallback queryCallback,
                              Handler callbackhandler)
    {
        // Queries run on the query thread's looper, so they do not wait behind state refreshes on
        // the billing thread.
        ProductQueryTask queryTask = new ProductQueryTask(BillingUtils.queryThread.getLooper());
        queryTask.query(billingVersion, skuList, queryCallback, callbackhandler);
    }

    /**
     * refresh billing service state
     * after refresh done, notify state changed.
     */
    private void refreshBillingServiceState()
    {
        DebugLog.startTiming("refreshInAppBillingServiceState");
        // A new binder per refresh; it is unbound in the finally below, so the connection lasts
        // only for the checks.
        final ServiceBinder binder = new ServiceBinder();
        binder.bind(BillingUtils.createBindIntent(), new ServiceBinder.ServiceListener()
        {

            @Override
            public void onConnected(IBinder service)
            {
                billingService = IInAppBillingService.Stub.asInterface(service);
                String packageName = HSApplication.getContext().getPackageName();
                try
                {

                    // check for in-app billing v3 support
                    Logger.debug("LibIAP", "Checking for in-app billing 3 support.");
                    // A response of 0 is the billing OK code. The checks are nested: subscriptions
                    // are tested only if in-app works, and upgrades (API 5) only if subscriptions
                    // work.
                    int response = billingService.isBillingSupported(3, packageName, "inapp");
                    // Each outcome path assigns all three flags, so a refresh never keeps a true
                    // value from an earlier run.
                    if (response == 0)
                    {
                        inAppPurchaseSupported = true;
                        EventLogger.logEvent("IAP_InAppPurchaseSupported", "support", "true");
                        Logger.debug("LibIAP", "In-app billing version 3 supported for " + packageName);

                        // check for v3 subscriptions support
                        response = billingService.isBillingSupported(3, packageName, "subs");
                        if (response == 0)
                        {
                            subscriptionsSupported = true;
                            EventLogger.logEvent("IAP_SubscriptionsSupported", "support", "true");
                            Logger.debug("LibIAP", "Subscriptions supported.");

                            // check for v5 subscriptions upgrade/downgrade support
                            response = billingService.isBillingSupported(5, packageName, "subs");
                            if (response == 0)
                            {
                                subscriptionUpdateSupported = true;
                                EventLogger.logEvent("IAP_SubscriptionUpdateSupported", "support", "true");
                                Logger.debug("LibIAP", "Subscription re-signup AVAILABLE.");
                            }
                            else
                            {
                                EventLogger.logEvent("IAP_SubscriptionUpdateSupported", "support", "false");
                                subscriptionUpdateSupported = false;
                                Logger.debug("LibIAP", "Subscription re-signup not available.");
                            }
                        }
                        else
                        {
                            Logger.debug("LibIAP", "Subscriptions NOT AVAILABLE. Response: " + response);
                            subscriptionsSupported = false;
                            subscriptionUpdateSupported = false;
                            EventLogger.logEvent("IAP_SubscriptionsSupported", "support", "false");
                            EventLogger.logEvent("IAP_SubscriptionUpdateSupported", "support", "false");
                        }
                    }
                    else
                    {
                        Logger.debug("LibIAP", "in-app purchases aren't supported");
                        inAppPurchaseSupported = false;
                        subscriptionsSupported = false;
                        subscriptionUpdateSupported = false;
                        EventLogger.logEvent("IAP_InAppPurchaseSupported", "support", "false");
                        EventLogger.logEvent("IAP_SubscriptionsSupported", "support", "false");
                        EventLogger.logEvent("IAP_SubscriptionUpdateSupported", "support", "false");
                    }
                    // Reached only when all remote checks return; if one throws, the catch below
                    // notifies with the flags written so far.
                    notifyStateChanged();
                    DebugLog.endTiming("init Finished");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    notifyStateChanged();
                }
                finally
                {
                    // In finally so that the binding is released whether the checks finish or
                    // throw.
                    binder.unbind();
                }

            }

            @Override
            public void onDisconnected()
            {
                // billingService can become null at any time after this, so readers must check it.
                billingService = null;
            }

        });

    }

    /**
     * notify callback handler current iap state.
     */
    private synchronized void notifyStateChanged()
    {
        // isBillingServiceAvailable does a fresh package lookup each time it is called here.
        Logger.debug("LibIAP", "onIAPStateChanged,isAvailable:" + isBillingServiceAvailable() +
            " isInAppPurchaseSupported:" + inAppPurchaseSupported +
            " isSubscriptionsSupported:" + subscriptionsSupported +
            " isSubscriptionUpdateSupported:" + subscriptionUpdateSupported);
        // Resolved here as well because a refresh can finish before setStateListener has supplied
        // a handler.
        stateHandler = BillingUtils.getCallbackHandler(stateHandler);
        // On the handler's own thread the listener is called synchronously; otherwise the call is
        // posted.
        if (stateHandler.getLooper() == Looper.myLooper())
        {
            if (stateListener != null)
            {
                stateListener.onNewIAPState(isBillingServiceAvailable(), inAppPurchaseSupported,
                    subscriptionsSupported, subscriptionUpdateSupported);
            }
        }
        else
        {
            stateHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The listener and the flags are read when the runnable runs, so a listener
                    // swapped in meanwhile gets the latest state.
                    if (stateListener != null)
                    {
                        stateListener.onNewIAPState(isBillingServiceAvailable(), inAppPurchaseSupported,
                            subscriptionsSupported, subscriptionUpdateSupported);
                    }
                }
            });
        }
    }
}
