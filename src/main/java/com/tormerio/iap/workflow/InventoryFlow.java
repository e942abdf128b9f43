/*
 * Re-checks the purchases the billing service reports as owned. It queries on the billing thread's
 * looper and sends each purchase without a stored verified flag to PurchaseVerifyTask. Purchases
 * already verified have their in-app SKUs consumed and are reported straight to the listener as
 * verified. The querying flag allows one restore at a time; a call made while one runs returns
 * with no callback at all.
 */
package com.tormerio.iap.workflow;

import com.tormerio.commons.base.Logger;
import com.tormerio.iap.IAPManager;
import com.tormerio.iap.PurchaseBundle;
import com.tormerio.iap.billing.BillingUtils;
import com.tormerio.iap.billing.OwnedProductStore;
import com.tormerio.iap.workflow.model.Inventory;
import com.tormerio.iap.workflow.model.Purchase;
import com.tormerio.iap.workflow.task.ConsumeTask;
import com.tormerio.iap.workflow.task.PurchaseQueryTask;
import com.tormerio.iap.workflow.task.PurchaseVerifyTask;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class InventoryFlow {

    private AtomicBoolean querying = new AtomicBoolean(false);

    public void restorePurchases(final PurchaseVerifyTask.VerifyListener listenerTmp) {
        if (!querying.compareAndSet(false, true)) {
            return;
        }

        // BillingUtils.startThreads must already have run, or billingThread is null here.
        PurchaseQueryTask purchaseQueryTask = new PurchaseQueryTask(BillingUtils.billingThread.getLooper());
        purchaseQueryTask.query(new IAPManager.WorkflowCallback() {
            @Override
            public void onQuerySucceeded(Inventory inventory) {
                if (inventory == null) {
                    return;
                }
                List<Purchase> list = inventory.getPurchases();
                if (list == null) {
                    return;
                }
                Logger.d("LibIAP", "onQuery Inventory Finished success, list.size:" + list.size());
                for (Purchase p : list) {
                    if (p == null) {
                        continue;
                    }
                    // purchases not yet verified go through verification; verified in-app items are consumed
                    if (!OwnedProductStore.isVerified(p.getToken())) {
                        Logger.d("LibIAP", "verify:" + p);
                        PurchaseVerifyTask purchaseVerifyTask = new PurchaseVerifyTask();
                        PurchaseBundle purchaseBundle = new PurchaseBundle(p, "", 0L);
                        purchaseVerifyTask.verify(purchaseBundle, listenerTmp, null);
                    } else {
                        // Subscriptions are never consumed here, and the listener below is told of
                        // success whether or not a consume was started.
                        if (OwnedProductStore.isInAppSku(p.getSku())) {
                            Logger.d("LibIAP", "consume:" + p);
                            new ConsumeTask().consume(p);
                        }
                        if (listenerTmp != null) {
                            listenerTmp.onVerifySucceeded(new PurchaseBundle(p, "", 0L), null);
                        }
                    }
                }
                // The flag is released after the loop, while verifications started above may still
                // be running.
                querying.set(false);

            }

            @Override
            public void onQueryFailed(int code, String msg) {
                Logger.d("LibIAP", "onQueryFailed,errorCode:" + code + " errMsg:" + msg);
                querying.set(false);
            }
        });
    }
}
