/*
 * Gathers static helpers shared by the billing code. It holds two background HandlerThreads, which
 * startThreads must start before anyone reads their loopers, and builds the explicit intent for
 * binding the Play Store billing service. It also picks which Handler delivers callbacks and turns
 * integer response codes into text. The two code readers return 0 when the code is absent and 6
 * for an unexpected type, the codes getResponseDescription names OK and Error.
 */
package com.tormerio.iap.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.tormerio.commons.base.Logger;

public class BillingUtils {

    /**
     * Stays null until startThreads runs; InventoryFlow calls getLooper on it, so reaching it
     * earlier throws NullPointerException.
     */
    public static HandlerThread billingThread;
    public static HandlerThread queryThread;

    /**
     * A second call replaces both fields with new threads and leaves the earlier ones running.
     */
    public static void startThreads() {
        billingThread = new HandlerThread("IAP-Thread");
        billingThread.start();

        queryThread = new HandlerThread("IAP-Query-Thread");
        queryThread.start();
    }

    public static Intent createBindIntent() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which Android requires for bindService on
        // current versions.
        serviceIntent.setPackage("com.android.vending");
        return serviceIntent;
    }

    /**
     * Order of choice: the given handler, then the calling thread's looper, then the main looper.
     * A plain worker thread with no looper therefore gets its callbacks on the main thread.
     */
    public static Handler getCallbackHandler(Handler handler) {
        if (handler == null) {
            if (Looper.myLooper() == null) {
                return new Handler(Looper.getMainLooper());
            } else {
                return new Handler(Looper.myLooper());
            }
        } else {
            return handler;
        }
    }

    /**
     * Examples: -1003 gives index 3, "Purchase signature verification failed"; -1011 gives index
     * 11, past the 11 helper entries, so the unknown helper text; 4 gives "Item unavailable"; 9
     * and -5 both fall to the generic unknown text.
     */
    public static String getResponseDescription(int response) {
        String[] iabMsgs = "ResponseCode:0 desc:OK/ResponseCode:1 desc:User Canceled/ResponseCode:2 desc:Unknown/ResponseCode:3 desc:Billing Unavailable/ResponseCode:4 desc:Item unavailable/ResponseCode:5 desc:Developer Error/ResponseCode:6 desc:Error/ResponseCode:7 desc:Item Already Owned/ResponseCode:8 desc:Item not owned"
            .split("/");
        String[] iabHelperMsgs = "ResponseCode:0 desc:OK/ResponseCode:-1001 desc:Remote exception during initialization/ResponseCode:-1002 desc:Bad response received/ResponseCode:-1003 desc:Purchase signature verification failed/ResponseCode:-1004 desc:Send intent failed/ResponseCode:-1005 desc:User cancelled/ResponseCode:-1006 desc:Unknown purchase response/ResponseCode:-1007 desc:Missing token/ResponseCode:-1008 desc:Unknown error/ResponseCode:-1009 desc:Subscriptions not available/ResponseCode:-1010 desc:Invalid consumption attempt"
            .split("/");

        // codes of -1000 and below are helper errors, indexed by their distance from -1000
        if (response <= -1000) {
            int index = -1000 - response;
            if (index >= 0 && index < iabHelperMsgs.length) {
                return iabHelperMsgs[index];
            } else {
                return "ResponseCode:" + response + " desc:Unknown IAB Helper Error";
            }
        } else if (response < 0 || response >= iabMsgs.length) {
            return "ResponseCode:" + response + " desc:Unknown";
        } else {
            return iabMsgs[response];
        }
    }

    /**
     * Integer and Long are both accepted; a Long is narrowed with a plain int cast.
     */
    public static int getResponseCodeFromBundle(Bundle bundle) {
        Object responseCodeObj = bundle.get("RESPONSE_CODE");
        if (responseCodeObj == null) {
            Logger.d("LibIAP", "Bundle with null response code, assuming OK (known issue)");
            return 0;
        } else if (responseCodeObj instanceof Integer) {
            return (Integer) responseCodeObj;
        } else if (responseCodeObj instanceof Long) {
            return (int) ((Long) responseCodeObj).longValue();
        } else {
            Logger.d("LibIAP", "Unexpected type for bundle response code. " + responseCodeObj.getClass().getName());
            return 6;
        }
    }

    /**
     * Follows the same rules as the Bundle variant but reads from the intent's extras, which must
     * be non-null here.
     */
    public static int getResponseCodeFromIntent(Intent intent) {
        Object responseCodeObj = intent.getExtras().get("RESPONSE_CODE");
        if (responseCodeObj == null) {
            Logger.d("LibIAP", "Intent with no response code, assuming OK (known issue)");
            return 0;
        } else if (responseCodeObj instanceof Integer) {
            return (Integer) responseCodeObj;
        } else if (responseCodeObj instanceof Long) {
            return (int) ((Long) responseCodeObj).longValue();
        } else {
            Logger.d("LibIAP", "Unexpected type for intent response code. " + responseCodeObj.getClass().getName());
            return 6;
        }
    }

}
