/*
 * Runs one owned-purchase query against the in-app billing service and reports one result.
 * queryWithHandler claims the querying flag and binds the service. On connection, the worker
 * looper runs queryPurchases and, optionally, querySkuDetails. These fill one Inventory, which is
 * saved to OwnedProductStore and delivered through notifyResult. notifyResult and notifyError
 * share the listener and callbackHandler stored by the last accepted call. Whichever runs first
 * clears the flag, unbinds and calls back, so later outcomes are dropped.
 */
package com.tormerio.iap.workflow.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.base.Logger;
import com.tormerio.iap.PurchaseBundle;
import com.tormerio.iap.billing.BillingUtils;
import com.tormerio.iap.billing.OwnedProductStore;
import com.tormerio.iap.billing.ServiceBinder;
import com.tormerio.iap.IAPManager.WorkflowCallback;
import com.tormerio.iap.workflow.model.Inventory;
import com.tormerio.iap.workflow.model.SignatureVerifier;
import com.tormerio.iap.workflow.model.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class PurchaseQueryTask {
	/**
	 * Runs every billing service call, on the looper passed to the constructor.
	 */
	private Handler workerHandler;
	/**
	 * Where listener callbacks go. It is resolved through BillingUtils.getCallbackHandler from the
	 * handler given to queryWithHandler, and replaced on each accepted query.
	 */
	private Handler callbackHandler;
	private WorkflowCallback listener;
	/**
	 * True from an accepted queryWithHandler call until the first notifyResult or notifyError; the
	 * compareAndSet on both ends lets that change happen once per query.
	 */
	private AtomicBoolean querying = new AtomicBoolean(false);// 请求中的状态
	private ServiceBinder billingConnection;// 支持bindService

	public PurchaseQueryTask(Looper looper) {
		workerHandler = new Handler(looper);
		billingConnection = new ServiceBinder();
	}

	/**
	 * begin a query of all item types without sku details, the return data will be dispatched on the default callback handler
	 */
	public void query(WorkflowCallback listener) {
		// Mode 0 asks for both in-app items and subscriptions, without SKU details; the null
		// handler leaves delivery to BillingUtils' default callback handler.
		queryWithHandler(0, false, listener, null);
	}

	/**
	 * begin a query,
	 * @param queryMode  which item types to query
	 * @param querySkuDetail whether query product price and title
	 * @param listener   result callback listener
	 * @param handler    which thread will dispatch the listener method
	 */
	public void queryWithHandler(final int queryMode, final boolean querySkuDetail, final WorkflowCallback listener, Handler handler) {
		// Only one query may be in flight. A losing caller gets -3000 on its own callback handler:
		// called directly when already on that looper, otherwise posted. The running query's
		// stored listener and handler stay untouched.
		if (!querying.compareAndSet(false, true)) {
			// already querying, return error
			if (BillingUtils.getCallbackHandler(handler).getLooper() == Looper.myLooper()) {
				if (null != listener) {
					listener.onQueryFailed(-3000, "Is querying");
				}
			} else {
				BillingUtils.getCallbackHandler(handler).post(new Runnable() {
					@Override
					public void run() {
						if (null != listener) {
							listener.onQueryFailed(-3000, "Is querying");
						}
					}
				});
			}
			
			return;
		}
		// Stored before bind so both notify methods can reach them whenever the service listener
		// fires.
		this.listener = listener;
		this.callbackHandler = BillingUtils.getCallbackHandler(handler);
		billingConnection.bind(BillingUtils.createBindIntent(), new ServiceBinder.ServiceListener() {
			@Override
			public void onConnected(final IBinder binder) {
				// Moves the service calls off the connection callback onto the worker looper.
				workerHandler.post(new Runnable() {
					@Override
					public void run() {
						IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);

						try {
							Inventory inv = new Inventory();
							
							// sku details are only queried when the purchase query succeeded
							if (queryMode <= 2 && queryPurchases(inv, "inapp", service) == 0
									&& querySkuDetail && inv.getAllOwnedSkus("inapp").size() > 0) {
								querySkuDetails("inapp", inv, null, service);
							}
							if ((3 == queryMode || queryMode == 0) && queryPurchases(inv, "subs", service) == 0
									&& querySkuDetail && inv.getAllOwnedSkus("subs").size() > 0) {
								querySkuDetails("subs", inv, null, service);
							}
							Logger.log("LibIAP", "query succeeded:" + inv.getAllPurchases().size());
							OwnedProductStore.saveOwnedProducts(inv.getAllPurchases());// 保存本次查询购买数据
							notifyResult(inv);
						} catch (Exception e) {
							// Any exception thrown by either pass or by saving ends the query with
							// -1002.
							Logger.log("LibIAP", "Exception:" + e.getMessage());
							notifyError(-1002, e.getMessage());
						}
					}
				});
			}

			// Reports code 2 only while the query is open; once a result has been delivered the
			// flag is false and this call does nothing.
			@Override
			public void onDisconnected() {
				// let's just report it.
				notifyError(2, "Billing Service Unavailable");
			}
		});
	}

	/**
	 * Pages through getPurchases using the continuation token until it comes back empty, adding
	 * each accepted purchase to inv. Returns 0, the service's nonzero response code, or -1002 for
	 * missing lists or a RemoteException. Purchases added from earlier pages stay in inv when a
	 * later page fails.
	 */
	private int queryPurchases(Inventory inv, String itemType, IInAppBillingService service) {
		String continueToken = null;

		do {
			try {
				// API version 3; a null token asks for the first page.
				Bundle ownedData = service.getPurchases(3, HSApplication.getContext().getPackageName(), itemType, continueToken);
				int response = BillingUtils.getResponseCodeFromBundle(ownedData);
				if (response != 0) {
					return response;
				}

				if (!ownedData.containsKey("INAPP_PURCHASE_ITEM_LIST") || !ownedData.containsKey("INAPP_PURCHASE_DATA_LIST") || !ownedData.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
					Logger.log("LibIAP", "Bundle returned from getPurchases() doesn't contain required fields.");
					return -1002;
				}
				ArrayList<String> ownedSkus = ownedData.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = ownedData.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedData.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				if (null == purchaseDataList || null == ownedSkus || null == signatureList) {
					Logger.log("LibIAP", "err: ownedSkus:" + ownedSkus + " purchaseDataList:" + purchaseDataList + " signatureList:" + signatureList);
					return -1002;
				} else {
					if (purchaseDataList.size() > 0) {
						Logger.log("LibIAP", "================= >>>>>>>> Querying owned items, " + itemType);
					}
					// The three lists are read by the same index, so entry i of the SKU and
					// signature lists belongs to purchaseDataList entry i.
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String purchaseData = purchaseDataList.get(i);
						String signature = signatureList.get(i);
						PurchaseBundle purchase = new PurchaseBundle(itemType, purchaseData, signature, "", 0L);
						// Mode 0 checks the signature here with the stored public key and drops
						// the purchase on failure. Mode 1 adds it unchecked, for server-side
						// verification. Any other mode is not added.
						if (purchase.getVerificationMode() == 0) {
							Logger.log("LibIAP", "verificationMode: VERIFICATION_ON_DEVICE (" + purchase.getVerificationMode() + ")");
							String signaturePublicKey = OwnedProductStore.getVerifySignatureKey();
							if (SignatureVerifier.verifyPurchase(signaturePublicKey, purchaseData, signature)) {
								Logger.log("LibIAP", "Sku is owned: " + ownedSkus.get(i));
								// An empty token is only logged; the purchase is still added.
								if (TextUtils.isEmpty(purchase.getToken())) {
									Logger.log("LibIAP", "BUG: empty/null token!");
									Logger.log("LibIAP", "Purchase data: " + purchaseData);
								}

								// add to the inventory
								inv.addPurchase(purchase);
								Logger.log("LibIAP", "------------ >>" + (i + 1) + " " + purchase);
							} else {
								Logger.log("LibIAP", "Purchase signature verification **FAILED**. Not adding item." + " key:" + signaturePublicKey);
							}
						} else if (purchase.getVerificationMode() == 1) {
							Logger.log("LibIAP", "verificationMode: VERIFICATION_ON_SERVER (" + purchase.getVerificationMode() + ")");
							inv.addPurchase(purchase);
							Logger.log("LibIAP", "------------ >>" + (i + 1) + " " + purchase);
						}

					}
				}
				// Read after each page; a null or empty token ends the loop.
				continueToken = ownedData.getString("INAPP_CONTINUATION_TOKEN");
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1002;
			}
		} while (!TextUtils.isEmpty(continueToken));
		return 0;
	}

	/**
	 * Fetches details for the owned SKUs of itemType plus any moreSkus not already listed, adding
	 * each parsed entry to inv. Returns 0, the service's code, or -1002. Blocks already processed
	 * stay in inv when a later one fails.
	 */
	private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus, IInAppBillingService service) {
		Logger.log("LibIAP", "Querying SKU details.------------>itemType:" + itemType);
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.addAll(inv.getAllOwnedSkus(itemType));
		if (null != moreSkus) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) {
					skuList.add(sku);
				}
			}
		}
		if (skuList.size() == 0) {
			Logger.log("LibIAP", "queryPrices: nothing to do because there are no SKUs.");
			return 0;
		}

		// Split the sku list in blocks of no more than 20 elements
		ArrayList<ArrayList<String>> repackagedSkuList = new ArrayList<ArrayList<String>>();
		ArrayList<String> tempList = null;
		// For 45 SKUs, fullBlocks is 2 and remainder is 5, giving requests of 20, 20 and 5. For
		// exactly 40, remainder is 0 and no tail block is made.
		int bulkQuerySize = 20;
		int fullBlocks = skuList.size() / bulkQuerySize;
		int remainder = skuList.size() % bulkQuerySize;

		for (int i = 0; i < fullBlocks; i++) {
			tempList = new ArrayList<String>();
			for (String sku : skuList.subList(i * bulkQuerySize, i * bulkQuerySize + bulkQuerySize)) {
				tempList.add(sku);
			}
			repackagedSkuList.add(tempList);
		}

		if (remainder != 0) {
			tempList = new ArrayList<String>();
			for (String sku : skuList.subList(fullBlocks * bulkQuerySize, fullBlocks * bulkQuerySize + remainder)) {
				tempList.add(sku);
			}
			repackagedSkuList.add(tempList);
		}

		for (ArrayList<String> skuSubList : repackagedSkuList) {
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuSubList);

			try {
				Bundle skuDetails = service.getSkuDetails(3, HSApplication.getContext().getPackageName(), itemType, querySkus);

				// A bundle without DETAILS_LIST counts as an error: the response code if nonzero,
				// otherwise -1002.
				if (!skuDetails.containsKey("DETAILS_LIST")) {
					int response = BillingUtils.getResponseCodeFromBundle(skuDetails);
					if (response != 0) {
						Logger.log("LibIAP", "getSkuDetails() failed: " + BillingUtils.getResponseDescription(response));
						return response;
					} else {
						Logger.log("LibIAP", "getSkuDetails() returned a bundle with neither an error nor a detail list.");
						return -1002;
					}
				}

				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				if (null != responseList) {
					for (String thisResponse : responseList) {
						SkuDetails d = null;
						try {
							d = new SkuDetails(itemType, thisResponse);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Logger.log("LibIAP", "Got sku details: " + d);
						inv.addSkuDetails(d);
					}
				} else {
					return -1002;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1002;
			}
		}
		return 0;
	}

	/**
	 * Reports a failure once per query: the compareAndSet clears the flag, so a later notify for
	 * the same query is ignored. The service is unbound before the callback, which is called
	 * directly when already on the callback looper and posted otherwise.
	 */
	private void notifyError(final int errorCode, final String errorDesc) {
		if (querying.compareAndSet(true, false)) {
			billingConnection.unbind();
			if (callbackHandler.getLooper() == Looper.myLooper()) {
				if (null != listener) {
					listener.onQueryFailed(errorCode, errorDesc);
				}
			} else {
				callbackHandler.post(new Runnable() {

					@Override
					public void run() {
						if (null != listener) {
							listener.onQueryFailed(errorCode, errorDesc);
						}
					}
				});
			}
		}
	}

	/**
	 * Same once-only hand-off as notifyError, delivering the filled Inventory through
	 * onQuerySucceeded.
	 */
	private void notifyResult(final Inventory inventory) {
		if (querying.compareAndSet(true, false)) {
			billingConnection.unbind();
			if (callbackHandler.getLooper() == Looper.myLooper()) {
				if (null != listener) {
					listener.onQuerySucceeded(inventory);
				}
			} else {
				callbackHandler.post(new Runnable() {

					@Override
					public void run() {
						if (null != listener) {
							listener.onQuerySucceeded(inventory);
						}
					}
				});
			}
		}
	}
}
