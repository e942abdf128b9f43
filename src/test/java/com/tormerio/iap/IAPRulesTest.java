/*
 * Pins down BillingUtils' response texts and how it reads response codes, how OwnedProductStore
 * saves to the "IAB_STATE" preferences and reloads from them, and how PurchaseBundle reads the
 * developer payload from purchase data.
 */
package com.tormerio.iap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.iap.billing.BillingUtils;
import com.tormerio.iap.billing.OwnedProductStore;
import com.tormerio.iap.workflow.model.Purchase;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IAPRulesTest {

    @Test
    public void responseDescriptionsAndCodes() {
        // The text reads "ResponseCode:<n> desc:<text>"; codes without their own text, such as 9
        // and -1, read "Unknown".
        assertEquals("ResponseCode:7 desc:Item Already Owned", BillingUtils.getResponseDescription(7));
        assertEquals("ResponseCode:9 desc:Unknown", BillingUtils.getResponseDescription(9));
        assertEquals("ResponseCode:-1 desc:Unknown", BillingUtils.getResponseDescription(-1));
        assertEquals("ResponseCode:-1003 desc:Purchase signature verification failed", BillingUtils.getResponseDescription(-1003));
        assertEquals("ResponseCode:-1011 desc:Unknown IAB Helper Error", BillingUtils.getResponseDescription(-1011));

        Bundle bundle = new Bundle();
        // An empty bundle reads as 0 and a long reads as its value; a String reads as 6 whatever
        // it holds, and intents are read the same way.
        assertEquals(0, BillingUtils.getResponseCodeFromBundle(bundle));
        bundle.putLong("RESPONSE_CODE", 7L);
        assertEquals(7, BillingUtils.getResponseCodeFromBundle(bundle));
        bundle.putString("RESPONSE_CODE", "7");
        assertEquals(6, BillingUtils.getResponseCodeFromBundle(bundle));
        assertEquals(3, BillingUtils.getResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", 3L)));
        assertEquals(6, BillingUtils.getResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", "3")));
    }

    /** Drops the in-memory list, as a new process starts without it. */
    private static void restartProcess() throws Exception {
        // Setting the static ownedProducts to null through reflection makes the next
        // getOwnedProducts reload from preferences.
        Field owned = OwnedProductStore.class.getDeclaredField("ownedProducts");
        owned.setAccessible(true);
        owned.set(null, null);
    }

    @Test
    public void ownedProductsSaveAndReload() throws Exception {
        SharedPreferences prefs = HSApplication.getContext().getSharedPreferences("IAB_STATE", Context.MODE_PRIVATE);
        OwnedProductStore.saveOwnedProducts(Arrays.asList("a", "b"));
        // Stored as the skus joined by commas, each followed by a comma: "a,b,".
        assertEquals("a,b,", prefs.getString("OWNED_PRODUCTS", null));
        restartProcess();
        assertEquals(Arrays.asList("a", "b"), OwnedProductStore.getOwnedProducts());

        // markVerified records token "t" as verified and adds the product "c" to the owned list,
        // which the reload shows was saved.
        OwnedProductStore.markVerified(new Purchase("inapp", "{\"productId\":\"c\",\"purchaseToken\":\"t\"}", ""));
        assertTrue(OwnedProductStore.isVerified("t"));
        assertFalse(OwnedProductStore.isVerified("u"));
        restartProcess();
        assertEquals(Arrays.asList("a", "b", "c"), OwnedProductStore.getOwnedProducts());

        // An empty list removes the key instead of storing an empty string, and the reload then
        // gives an empty list.
        OwnedProductStore.saveOwnedProducts(Collections.<String>emptyList());
        assertFalse(prefs.contains("OWNED_PRODUCTS"));
        restartProcess();
        assertTrue(OwnedProductStore.getOwnedProducts().isEmpty());
    }

    /**
     * Builds purchase data with productId "x", the given developer payload and signature "sig".
     */
    private static PurchaseBundle bundle(String developerPayload) throws Exception {
        String data = new JSONObject().put("productId", "x").put("developerPayload", developerPayload).toString();
        return new PurchaseBundle("inapp", data, "sig", "", 0L);
    }

    @Test
    public void purchaseBundleReadsThePayload() throws Exception {
        // The payload uses single quotes, which org.json's parser accepts.
        PurchaseBundle full = bundle("{'verification_mode':0,'user_info':{'device_id':'d'},'purchase_type':'GIFT','mid':'m'}");
        assertEquals(0, full.getVerificationMode());
        assertEquals("d", full.getUserInfo().getString("device_id"));
        assertEquals(PurchaseBundle.PurchaseType.GIFT, full.getPurchaseType());
        assertEquals("m", full.getMid());

        // Lower-case "gift" gives a null type, so the match is case-sensitive; a parsed payload
        // without the keys gives mode 0, no user info and an empty mid.
        PurchaseBundle bare = bundle("{'purchase_type':'gift'}");
        assertEquals(0, bare.getVerificationMode());
        assertNull(bare.getUserInfo());
        assertNull(bare.getPurchaseType());
        assertEquals("", bare.getMid());

        // An empty payload gives mode 1 and a null mid, unlike a parsed payload without those
        // keys.
        PurchaseBundle none = bundle("");
        assertEquals(1, none.getVerificationMode());
        assertNull(none.getMid());

        // A restored copy keeps what verification sends: the purchase data and its signature.
        PurchaseBundle copy = new PurchaseBundle(full, "", 0L);
        // The copy keeps the original purchase JSON, the signature and the item type.
        assertEquals(full.getOriginalJson(), copy.getOriginalJson());
        assertEquals("sig", copy.getSignature());
        assertEquals("inapp", copy.getType());
    }
}
