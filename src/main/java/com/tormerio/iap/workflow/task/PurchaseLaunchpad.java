/*
 * Starts a purchase by binding to the billing service and asking it for a buy intent, either a
 * plain one or one that replaces the given old skus. On success it opens PurchaseActivity with
 * that intent, and PurchaseActivity later calls onResult or fail with the store's answer.
 * startPurchase sets static fields that onResult and fail read afterwards, so it must run first,
 * and a second call overwrites the sku and listener of the first. Every outcome reaches the
 * listener through a post to callbackHandler.
 */
package com.tormerio.iap.workflow.task;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.iap.PurchaseBundle;
import com.tormerio.iap.billing.BillingUtils;
import com.tormerio.iap.billing.ServiceBinder;

import java.util.ArrayList;

/**
 * Asks the store for a buy intent and opens it through PurchaseActivity, which hands the store's
 * answer back here. Keeps one purchase, as PurchaseFlow runs one at a time.
 */
public class PurchaseLaunchpad {

	/**
	 * The outcomes of a purchase, called on callbackHandler's thread.
	 */
	public interface PurchaseLaunchpadListener {
		void onPurchaseSucceeded(PurchaseBundle purchaseBundle);

		void onPurchaseFailed(String sku, int responseCode, String reason);
	}

	/**
	 * The four fields are set by startPurchase and read later by onResult and fail. They are
	 * static because PurchaseActivity reaches this class without any instance.
	 */
	private static String sku;
	private static String itemType;
	private static PurchaseLaunchpadListener listener;
	private static Handler callbackHandler;

	/**
	 * @param oldSkus the skus the purchase replaces, or null
	 * @param handler which thread gets the answer; null for the caller's
	 */
	public static void startPurchase(String skuTmp, String itemTypeTmp, final ArrayList<String> oldSkus, final String developerPayload,
	                                 PurchaseLaunchpadListener listenerTmp, Handler handler) {
		sku = skuTmp;
		itemType = itemTypeTmp;
		listener = listenerTmp;
		callbackHandler = BillingUtils.getCallbackHandler(handler);
		// A fresh binding is made for each purchase and is dropped once the buy intent is asked
		// for.
		final ServiceBinder billingConnection = new ServiceBinder();
		// The last argument makes onConnected run on callbackHandler's thread, so the store calls
		// below run there too.
		billingConnection.bind(BillingUtils.createBindIntent(), new ServiceBinder.ServiceListener() {
			@Override
			public void onConnected(IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				Context context = HSApplication.getContext();
				try {
					// A null or empty oldSkus takes the plain buy intent at API version 3; any old
					// skus take the replacing call at version 5.
					Bundle buyIntentBundle = oldSkus == null || oldSkus.isEmpty()
							? service.getBuyIntent(3, context.getPackageName(), sku, itemType, developerPayload)
							: service.getBuyIntentToReplaceSkus(5, context.getPackageName(), oldSkus, sku, itemType, developerPayload);
					int response = BillingUtils.getResponseCodeFromBundle(buyIntentBundle);
					if (response != 0) {
						fail(response);
					} else {
						// FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an
						// activity, starts the screen.
						context.startActivity(new Intent(context, PurchaseActivity.class)
								.putExtra("BUY_INTENT", (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"))
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					// The codes chosen in this class are -1001 for a failed remote call, -1002 for
					// a missing or unreadable answer, and -1005 for a store code of 0 that comes
					// with a result other than RESULT_OK.
					fail(-1001);
				}
				// Unbinding does not stop the purchase, which goes on in PurchaseActivity without
				// this binding.
				billingConnection.unbind();
			}

			@Override
			public void onDisconnected() {
			}
		}, callbackHandler);
	}

	/**
	 * The store screen's answer, as PurchaseActivity received it.
	 */
	static void onResult(int resultCode, Intent data) {
		// For example, null data gives -1002, and data with code 0 but a RESULT_CANCELED result
		// becomes -1005.
		int response = data == null ? -1002 : BillingUtils.getResponseCodeFromIntent(data);
		if (response == 0 && resultCode != Activity.RESULT_OK) {
			response = -1005;
		}
		if (response != 0) {
			fail(response);
			return;
		}
		final PurchaseBundle purchaseBundle;
		try {
			purchaseBundle = new PurchaseBundle(itemType, data.getStringExtra("INAPP_PURCHASE_DATA"),
					data.getStringExtra("INAPP_DATA_SIGNATURE"), "", 0L);
		} catch (RuntimeException e) {
			// no purchase data, or not JSON
			fail(-1002);
			return;
		}
		// The listener is copied before posting, so the runnable reports to this purchase's
		// listener even if startPurchase runs again before the post runs.
		final PurchaseLaunchpadListener l = listener;
		callbackHandler.post(new Runnable() {
			@Override
			public void run() {
				l.onPurchaseSucceeded(purchaseBundle);
			}
		});
	}

	/**
	 * Package-private so PurchaseActivity can report a buy intent it could not send (-1004); sku
	 * and listener are copied for the same reason as in onResult.
	 */
	static void fail(final int response) {
		final PurchaseLaunchpadListener l = listener;
		final String s = sku;
		callbackHandler.post(new Runnable() {
			@Override
			public void run() {
				l.onPurchaseFailed(s, response, BillingUtils.getResponseDescription(response));
			}
		});
	}
}
