/*
 * Starts a purchase through PurchaseLaunchpad, then verifies it, reporting each stage to an
 * IAPManager.PurchaseCallback on a callback Handler. startPurchase builds a JSON developer payload
 * from the verification mode, the optional user info and the purchase type. A successful launch
 * starts PurchaseVerifyTask and sends onPurchaseSucceeded; the verify result then ends the flow.
 * Every callback runs at once when the current thread owns the handler's looper and is posted
 * otherwise.
 */
package com.tormerio.iap.workflow;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.base.Logger;
import com.tormerio.iap.IAPManager;
import com.tormerio.iap.PurchaseBundle;
import com.tormerio.iap.billing.BillingUtils;
import com.tormerio.iap.billing.OwnedProductStore;
import com.tormerio.iap.workflow.task.PurchaseLaunchpad;
import com.tormerio.iap.workflow.task.PurchaseVerifyTask;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one purchase at a time: the purchasing flag is shared by every PurchaseFlow, since each
 * purchase gets a new one. The flag is set on start and cleared by exactly one of
 * purchase failure, verify failure or verify success. Each of these clears the listener after
 * calling it, so a purchase reports once.
 */
public class PurchaseFlow {

    /**
     * Static so the busy check covers all instances, while the listener and handler belong to each
     * instance.
     */
    private static AtomicBoolean purchasing = new AtomicBoolean(false);
    private IAPManager.PurchaseCallback listener;
    private Handler callbackHandler;

    public void startPurchase(final int verificationMode, final String sku, final ArrayList<String> oldSkuList, final PurchaseBundle.PurchaseType type,
                              final JSONObject userInfo, final IAPManager.PurchaseCallback listenerTmp, Handler handlerTmp) {

        // A rejected call gets error -2000 "Is Purchasing" through a handler chosen from
        // handlerTmp and leaves this instance's fields untouched.
        if (!purchasing.compareAndSet(false, true)) {
            if (BillingUtils.getCallbackHandler(handlerTmp).getLooper() == Looper.myLooper()) {
                if (listenerTmp != null) {
                    listenerTmp.onPurchaseFailed(sku, -2000, "Is Purchasing");
                }
            } else {
                BillingUtils.getCallbackHandler(handlerTmp).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerTmp != null) {
                            listenerTmp.onPurchaseFailed(sku, -2000, "Is Purchasing");
                        }
                    }
                });
            }
            return;
        }

        // Set before the launch, since the launch and verify callbacks read them.
        callbackHandler = BillingUtils.getCallbackHandler(handlerTmp);
        listener = listenerTmp;

        // Example: mode 1, no user info and a type whose toString is "X" give
        // {"verification_mode":1,"purchase_type":"X"}. On a JSONException the payload is still
        // sent with the keys added so far.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("verification_mode", verificationMode);
            if (userInfo != null) {
                jsonObject.put("user_info", userInfo);
            }
            if (type != null) {
                jsonObject.put("purchase_type", type.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String developerPayload = jsonObject.toString();

        String itemType = "inapp";
        if (!OwnedProductStore.isInAppSku(sku) && !OwnedProductStore.isSubsSku(sku)) {
            itemType = "subs";
        }

        // The raw handlerTmp, possibly null, goes to the launchpad rather than the resolved
        // callbackHandler.
        PurchaseLaunchpad.startPurchase(sku, itemType, oldSkuList, developerPayload, new PurchaseLaunchpad.PurchaseLaunchpadListener() {
            @Override
            public void onPurchaseSucceeded(PurchaseBundle purchaseBundle) {
                handlePurchaseSucceeded(purchaseBundle);
            }

            @Override
            public void onPurchaseFailed(String skuTmp, int responseCode, String reason) {
                callPurchaseFailed(skuTmp, responseCode, reason);
            }
        }, handlerTmp);

    }

    /**
     * Only the caller that clears the flag reports, so a later terminal event for the same
     * purchase is dropped. The listener is nulled after use.
     */
    private void callPurchaseFailed(final String sku, final int responseCode, final String reason) {
        if (purchasing.compareAndSet(true, false)) {
            if (callbackHandler.getLooper() == Looper.myLooper()) {
                if (listener != null) {
                    listener.onPurchaseFailed(sku, responseCode, reason);
                    listener = null;
                }
            } else {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPurchaseFailed(sku, responseCode, reason);
                            listener = null;
                        }
                    }
                });
            }
        }
    }

    private void handlePurchaseSucceeded(final PurchaseBundle purchaseBundle) {
        // Uses get rather than compareAndSet: the flag stays set so a verify result can still end
        // the flow. If a failure has already cleared it, nothing is verified or reported.
        if (purchasing.get()) {
            // Verification starts before onPurchaseSucceeded is delivered, and its results are
            // routed through the same callbackHandler.
            new PurchaseVerifyTask().verify(purchaseBundle, new PurchaseVerifyTask.VerifyListener() {
                @Override
                public void onVerifySucceeded(final PurchaseBundle purchaseBundle, final JSONObject returnExtraJson) {
                    handleVerifySucceeded(purchaseBundle, returnExtraJson);

                }

                @Override
                public void onVerifyFailed(final PurchaseBundle purchaseBundle, final int responseCode, final String reason) {
                    handleVerifyFailed(purchaseBundle, responseCode, reason);
                }
            }, callbackHandler);

            // The listener is kept after onPurchaseSucceeded, since the verify outcome still has
            // to reach it.
            if (callbackHandler.getLooper() == Looper.myLooper()) {
                if (listener != null) {
                    listener.onPurchaseSucceeded(purchaseBundle);
                }
            } else {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onPurchaseSucceeded(purchaseBundle);
                        }
                    }
                });
            }


        }
    }

    /**
     * Clearing the flag here lets a new purchase start, even while this callback is still waiting
     * in the handler's queue.
     */
    private void handleVerifyFailed(final PurchaseBundle purchaseBundle, final int responseCode, final String reason) {
        if (purchasing.compareAndSet(true, false)) {
            if (callbackHandler.getLooper() == Looper.myLooper()) {
                if (listener != null) {
                    listener.onVerifyFailed(purchaseBundle, responseCode, reason);
                    listener = null;
                }
            } else {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onVerifyFailed(purchaseBundle, responseCode, reason);
                            listener = null;
                        }
                    }
                });
            }
        }
    }

    private void handleVerifySucceeded(final PurchaseBundle purchaseBundle, final JSONObject returnExtraJson) {
        // The log runs before the flag check, so a late duplicate success is still logged though
        // not reported.
        Logger.d("LibIAP", "purchase flow callBackOnVerifySucceeded:" + purchaseBundle.getSku() + " returnExtraJson:" + returnExtraJson);

        if (purchasing.compareAndSet(true, false)) {
            if (callbackHandler.getLooper() == Looper.myLooper()) {
                if (listener != null) {
                    listener.onVerifySucceeded(purchaseBundle, returnExtraJson);
                    listener = null;
                }
            } else {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onVerifySucceeded(purchaseBundle, returnExtraJson);
                            listener = null;
                        }
                    }
                });
            }
        }
    }
}
