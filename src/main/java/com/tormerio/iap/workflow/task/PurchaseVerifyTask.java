/*
 * Verifies one purchase at a time, either by checking its signature on the device or by posting
 * the receipt to a verification server, and reports the outcome to a VerifyListener. verify claims
 * the verifying flag, stores the listener and callback handler, and posts the work to a handler on
 * BillingUtils.billingThread. notifyFailed and notifySucceeded clear the flag and deliver the
 * callback, and a success also marks the purchase verified in OwnedProductStore. In-app SKUs are
 * consumed through ConsumeTask after an on-device pass, a server success or a server 400
 * rejection.
 */
package com.tormerio.iap.workflow.task;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.base.Logger;
import com.tormerio.commons.connection.BaseConnection;
import com.tormerio.commons.connection.HttpConnection;
import com.tormerio.commons.connection.http.HttpRequest;
import com.tormerio.iap.PurchaseBundle;
import com.tormerio.iap.billing.BillingUtils;
import com.tormerio.iap.billing.DebugLog;
import com.tormerio.iap.billing.OwnedProductStore;
import com.tormerio.iap.workflow.model.SignatureVerifier;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVerifyTask {

	/**
	 * Set by an accepted verify call and cleared by whichever notify method runs first for it.
	 */
	private AtomicBoolean verifying = new AtomicBoolean(false);

	public void verify(final PurchaseBundle purchase, final VerifyListener verifyListener, Handler postHandler) {
		// A call made while another verification runs gets onVerifyFailed with code 0 on its own
		// callback handler. The running verification's listener and handler stay in place.
		if (!verifying.compareAndSet(false, true)) {
			// already verifying, return error
			if (BillingUtils.getCallbackHandler(postHandler).getLooper() == Looper.myLooper()) {
				if (null != verifyListener) {
					verifyListener.onVerifyFailed(purchase, 0, "Is Verifying");
				}
			} else {
				BillingUtils.getCallbackHandler(postHandler).post(new Runnable() {
					@Override
					public void run() {
						if (null != verifyListener) {
							verifyListener.onVerifyFailed(purchase, 0, "Is Verifying");
						}
					}
				});
			}

			return;
		}
		callbackHandler = BillingUtils.getCallbackHandler(postHandler);
		listener = verifyListener;
		verifyHandler.post(new Runnable() {

			@Override
			public void run() {
				// Mode 0 verifies on the device; every other mode goes to the server.
				if (purchase.getVerificationMode() == 0) {
					Logger.log("LibIAP", "verifyOnDevice:" + purchase);
					verifyOnDevice(purchase);
				} else {
					Logger.log("LibIAP", "verifyOnServer:" + purchase);
					verifyOnServer(purchase);
				}
			}
		});

	}

	/**
	 * Fails with 400 when the stored public key is empty or the signature does not match the
	 * original JSON. On a match the listener is notified before consumption of an in-app SKU
	 * starts.
	 */
	private void verifyOnDevice(PurchaseBundle purchase) {

		String signaturePublicKey = OwnedProductStore.getVerifySignatureKey();
		Logger.log("LibIAP", "signaturePublicKey:" + signaturePublicKey);
		if (TextUtils.isEmpty(signaturePublicKey)) {
			notifyFailed(purchase, 400, "signaturePublicKey is null");
			return;
		}
		if (!SignatureVerifier.verifyPurchase(signaturePublicKey, purchase.getOriginalJson(), purchase.getSignature())) {
			Logger.log("LibIAP", "Purchase signature verification FAILED for sku " + purchase.getSku());
			notifyFailed(purchase, 400, "Signature verification failed for sku " + purchase.getSku());
			return;
		} else {
			Logger.log("LibIAP", "Purchase signature verification Succeed for sku " + purchase.getSku());
			// 验证成功，回调返回data为空json。
			notifySucceeded(purchase, new JSONObject());
			if (OwnedProductStore.isInAppSku(purchase.getSku())) {
				DebugLog.log("充值成功，直接 consume");
				consume(purchase);
			}
		}
	}

	/**
	 * Posts the receipt (original JSON, SKU, signature) with app, account and bundle fields to the
	 * URL from OwnedProductStore, then maps the reply. Meta code 200 succeeds with the data object
	 * unless success_type is NeedRetry. A 400 fails with 400 and consumes in-app SKUs. A 500,
	 * unreadable JSON or a retry request fails with 201. An empty URL or connection trouble fails
	 * with 1000.
	 */
	private void verifyOnServer(final PurchaseBundle purchase) {
		Map<String, Object> receiptMap = new HashMap<String, Object>();
		receiptMap.put("receipt_data", purchase.getOriginalJson());
		receiptMap.put("product_id", purchase.getSku());
		receiptMap.put("receipt_signature", purchase.getSignature());
		JSONObject receiptJson = new JSONObject(receiptMap);
		JSONObject paramsJson = new JSONObject();
		try {
			// The app id is stored as text and sent as a number. mid, type and user_info are added
			// only when present.
			paramsJson.put("app_id", Integer.valueOf(OwnedProductStore.getVerifyAppId()));
			paramsJson.put("device_id", "");
			paramsJson.put("google_account", purchase.getGoogleAccount());
			paramsJson.put("google_event_id", purchase.getGoogleEventId());
			paramsJson.put("platform", "Android");
			paramsJson.put("source", "google");
			paramsJson.put("receipt", receiptJson);
			paramsJson.put("bundle_id", HSApplication.getContext().getPackageName());
			if (!TextUtils.isEmpty(purchase.getMid())) {
				paramsJson.put("mid", purchase.getMid());
			}
			if (purchase.getType() != null){
				paramsJson.put("type", purchase.getType().toString());
			}
			if (purchase.getUserInfo() != null) {
				paramsJson.put("user_info", purchase.getUserInfo());
			}
		} catch (JSONException e) {
			// A JSONException here is only logged; the request is still sent with the fields put
			// so far.
			Logger.log("LibIAP", "err:" + e.getMessage());
		}
		String verifyUrl = OwnedProductStore.getVerifyUrl();
		Logger.log("LibIAP", "verifyProductSync URL:" + verifyUrl + " postData:" + paramsJson.toString());
		if (TextUtils.isEmpty(verifyUrl)) {
			notifyFailed(purchase, 1000, "url is null");
			return;
		}

		try {
			// 构造连接
			HttpConnection urlConnection = new HttpConnection(verifyUrl, HttpRequest.HttpMethod.POST, paramsJson);
			Logger.log("LibIAP", "verifyProductSync urlConnection start " + purchase.getSku() + " " + Thread.currentThread().getName());

			// 开始连接
			urlConnection.connect();

			Logger.log("LibIAP", "urlConnection.:" + urlConnection.getResponseCode() + " msg:" + urlConnection.getResponseMessage());

			// The outcome is read from the connection state right after connect returns: Finished
			// leads to parsing the body, Failed to code 1000.
			if (urlConnection.getState() == BaseConnection.ConnectionState.Finished) {
				JSONObject jsonReturn = urlConnection.getBodyJSON();
				if (null == jsonReturn) {
					// 返回数据解析异常
					notifyFailed(purchase, 201, "Server Response Json is null");
					return;
				}
				Logger.log("LibIAP", "onConnectionSucceeded jsonReturn:" + jsonReturn.toString());
				Integer meta_code = 0;
				try {
					meta_code = jsonReturn.getJSONObject("meta").getInt("code");
				} catch (JSONException e) {
					// 返回数据中code字段解析异常
					notifyFailed(purchase, 201, "Server Response Json exception:" + e.getMessage());
					return;
				}
				Logger.log("LibIAP", "jsonReturn meta code:" + meta_code);
				if (meta_code == 200) {// success
					JSONObject dataObj;
					String responseString = "";
					try {
						dataObj = jsonReturn.getJSONObject("data");
						if (jsonReturn.getJSONObject("meta").has("success_type")) {
							responseString = jsonReturn.getJSONObject("meta").getString("success_type");
						}
					} catch (JSONException e) {
						// 返回数据中data字段解析异常
						notifyFailed(purchase, 201, "Server Response Json exception:" + e.getMessage());
						return;
					}
					Logger.log("LibIAP", "responseString:" + responseString);
					// Example: meta {code: 200, success_type: NeedRetry} fails with 201 and
					// consumes nothing. A 200 with no success_type leaves responseString empty and
					// succeeds.
					if (!responseString.equalsIgnoreCase("NeedRetry")) {
						notifySucceeded(purchase, dataObj);

						if (OwnedProductStore.isInAppSku(purchase.getSku())) {
							DebugLog.log("充值成功，直接 consume");
							consume(purchase);
						}
					} else {
						// 服务器返回说需要重试
						notifyFailed(purchase, 201, "Server Response need retry");
					}

				} else if (meta_code == 400) {// error
					String responseString = "";
					try {
						if (jsonReturn.getJSONObject("meta").has("error_type")) {
							responseString = jsonReturn.getJSONObject("meta").getString("error_type");
						}
					} catch (JSONException e) {
						// 返回数据中error_type字段解析异常
						notifyFailed(purchase, 201, "Server Response Json exception:" + e.getMessage());
						return;
					}
					// error_type only picks the message: every branch reports 400, and an unknown
					// or missing type is reported as an old receipt.
					if (responseString.equalsIgnoreCase("ParamterError")) {
						notifyFailed(purchase, 400, "Server Response Parameter Error");
					} else if (responseString.equalsIgnoreCase("ReceiptInvalid")) {
						notifyFailed(purchase, 400, "Server Response Receipt Invalid");
					} else {
						notifyFailed(purchase, 400, "Server Response Old Receipt");
					}

					DebugLog.log("发票非法");
					// The rejected in-app purchase is consumed after the failure has been
					// reported.
					if (OwnedProductStore.isInAppSku(purchase.getSku())) {
						Logger.log("LibIAP", "直接 consume");
						consume(purchase);
					}
				} else if (meta_code == 500) {// error
					notifyFailed(purchase, 201, "Server Response error");
				}

			} else if (urlConnection.getState() == BaseConnection.ConnectionState.Failed) {
				Logger.log("LibIAP", "verifyProductSync onConnectionFailed");
				notifyFailed(purchase, 1000, "connection error");
				return;
			}
		} catch (Exception e) {
			Logger.log("LibIAP", "connection Exception:" + e.getMessage());
			notifyFailed(purchase, 1000, "connection Exception:" + e.getMessage());
			return;
		}

	}

	/**
	 * Starts a new ConsumeTask for each purchase; nothing here waits for or reports its result.
	 */
	private void consume(PurchaseBundle purchase) {
		ConsumeTask task = new ConsumeTask();
		task.consume(purchase);
	}

	/**
	 * Runs verification on BillingUtils.billingThread's looper, set in the constructor.
	 */
	private Handler verifyHandler;
	private VerifyListener listener;
	/**
	 * listener and callbackHandler belong to the verification in flight; verify replaces them each
	 * time it accepts a call.
	 */
	private Handler callbackHandler;

	public PurchaseVerifyTask() {
		verifyHandler = new Handler(BillingUtils.billingThread.getLooper());
	}

	/**
	 * verify 事件回调接口
	 * 
	 */
	public interface VerifyListener {

		/**
		 * verifyJsonData is an empty object for an on-device pass and the server's data object for
		 * a server pass.
		 */
		void onVerifySucceeded(PurchaseBundle purchase, final JSONObject verifyJsonData);

		void onVerifyFailed(PurchaseBundle purchase, int errorCode, String errorDesc);
	}

	/**
	 * Clears the verifying flag, then calls onVerifyFailed directly when already on the callback
	 * looper and posts it otherwise; only the first notify of a verification has any effect.
	 */
	private void notifyFailed(final PurchaseBundle purchase, final int errorCode, final String errorDesc) {
		if (verifying.compareAndSet(true, false)) {
			if (callbackHandler.getLooper() == Looper.myLooper()) {
				if (null != listener) {
					listener.onVerifyFailed(purchase, errorCode, errorDesc);
				}
			} else {
				callbackHandler.post(new Runnable() {
					@Override
					public void run() {
						if (null != listener) {
							listener.onVerifyFailed(purchase, errorCode, errorDesc);
						}
					}
				});
			}
		}
	}

	/**
	 * Same delivery as notifyFailed, except that OwnedProductStore.markVerified runs just before
	 * onVerifySucceeded, on the callback thread, and only when a listener is set.
	 */
	private void notifySucceeded(final PurchaseBundle purchase, final JSONObject verifyJsonData) {
		if (verifying.compareAndSet(true, false)) {
			if (callbackHandler.getLooper() == Looper.myLooper()) {
				if (null != listener) {
					OwnedProductStore.markVerified(purchase);
					listener.onVerifySucceeded(purchase, verifyJsonData);
				}
			} else {
				callbackHandler.post(new Runnable() {
					@Override
					public void run() {
						if (null != listener) {
							OwnedProductStore.markVerified(purchase);
							listener.onVerifySucceeded(purchase, verifyJsonData);
						}
					}
				});
			}
		}
	}
}
