package com.tormerio.iap.workflow.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.iap.IAPManager;
import com.tormerio.iap.billing.BillingUtils;
import com.tormerio.iap.billing.ServiceBinder;
import com.tormerio.iap.workflow.model.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Asks the store for the details of the given skus, on the looper it is built with.
 */
public class ProductQueryTask {
	private Handler workerHandler;
	private ServiceBinder billingConnection = new ServiceBinder();

	public ProductQueryTask(Looper looper) {
		workerHandler = new Handler(looper);
	}

	/**
	 * @param queryMode which item types to query, as PurchaseQueryTask's: 0 both, up to 2 in-app, 3 subscriptions
	 * @param handler   which thread gets the answer; null for the caller's
	 */
	public void query(final int queryMode, final ArrayList<String> skus, final IAPManager.QueryCallback callback, Handler handler) {
		final Handler callbackHandler = BillingUtils.getCallbackHandler(handler);
		billingConnection.bind(BillingUtils.createBindIntent(), new ServiceBinder.ServiceListener() {
			@Override
			public void onConnected(IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				final Map<String, SkuDetails> details = new HashMap<>();
				int response = 0;
				if (queryMode <= 2) {
					response = querySkuDetails("inapp", skus, details, service);
				}
				if (response == 0 && (3 == queryMode || queryMode == 0)) {
					response = querySkuDetails("subs", skus, details, service);
				}
				billingConnection.unbind();
				final int code = response;
				callbackHandler.post(new Runnable() {
					@Override
					public void run() {
						if (code == 0) {
							callback.onQuerySucceeded(details);
						} else {
							callback.onQueryFailed(code, BillingUtils.getResponseDescription(code));
						}
					}
				});
			}

			@Override
			public void onDisconnected() {
				// A store lost during the query shows there as a RemoteException.
			}
		}, workerHandler);
	}

	private int querySkuDetails(String itemType, ArrayList<String> skus, Map<String, SkuDetails> details, IInAppBillingService service) {
		// in blocks of no more than 20 skus, as the store takes them
		for (int i = 0; i < skus.size(); i += 20) {
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus.subList(i, Math.min(i + 20, skus.size()))));
			try {
				Bundle skuDetails = service.getSkuDetails(3, HSApplication.getContext().getPackageName(), itemType, querySkus);
				int response = BillingUtils.getResponseCodeFromBundle(skuDetails);
				if (response != 0) {
					return response;
				}
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				if (responseList == null) {
					return -1002;
				}
				for (String json : responseList) {
					SkuDetails d = new SkuDetails(itemType, json);
					details.put(d.getProductId(), d);
				}
			} catch (RemoteException | JSONException e) {
				e.printStackTrace();
				return -1002;
			}
		}
		return 0;
	}
}
