/*
 * Binds to the billing service and calls consumePurchase once it connects. It logs the result and
 * then unbinds. The callbacks run on BillingUtils' billing thread through the Handler passed to
 * bind.
 */
package com.tormerio.iap.workflow.task;

import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.base.Logger;
import com.tormerio.iap.billing.BillingUtils;
import com.tormerio.iap.billing.ServiceBinder;
import com.tormerio.iap.workflow.model.Purchase;

/**
 * Consumes a purchase at the store, on the billing thread, so it can be bought again.
 */
public class ConsumeTask {
	/**
	 * One binder per task; consume binds it and onConnected unbinds it after the single call.
	 */
	private ServiceBinder billingConnection = new ServiceBinder();

	public void consume(final Purchase purchase) {
		billingConnection.bind(BillingUtils.createBindIntent(), new ServiceBinder.ServiceListener() {
			@Override
			public void onConnected(IBinder binder) {
				try {
					// 3 is the billing API version passed to the call, and the purchase is named
					// by its token. The response code is only logged; the caller gets no result.
					int response = IInAppBillingService.Stub.asInterface(binder)
							.consumePurchase(3, HSApplication.getContext().getPackageName(), purchase.getToken());
					Logger.d("LibIAP", "consume " + purchase.getSku() + ": " + BillingUtils.getResponseDescription(response));
				} catch (RemoteException e) {
					// A remote failure is only printed; the service is still unbound below.
					e.printStackTrace();
				}
				billingConnection.unbind();
			}

			@Override
			public void onDisconnected() {
			}
		}, new Handler(BillingUtils.billingThread.getLooper()));
	}
}
