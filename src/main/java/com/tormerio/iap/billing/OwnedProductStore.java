/*
 * Keeps the owned product IDs both in memory and in the "IAB_STATE" preferences. It also stores a
 * verified flag for each purchase token and holds the SKU lists that classify products as in-app
 * or subscription. The list is loaded lazily from a comma-joined string on the first
 * getOwnedProducts, and every save replaces both the memory and the stored copy. markVerified
 * appends the SKU and then sets the token's flag, which isVerified reads back. The verification
 * settings are read from app config on every call.
 */
package com.tormerio.iap.billing;

import android.text.TextUtils;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.base.Logger;
import com.tormerio.commons.base.HSPreferences;
import com.tormerio.commons.config.AppConfig;
import com.tormerio.iap.workflow.model.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OwnedProductStore {

    /**
     * Nothing here fills these lists; isInAppSku and isSubsSku return false for any SKU they do
     * not hold.
     */
    public static ArrayList<String> inAppSkus = new ArrayList<>();
    public static ArrayList<String> subsSkus = new ArrayList<>();
    /**
     * Null means not yet loaded from preferences.
     */
    private static List<String> ownedProducts;

    /**
     * The same list object is refilled, so references handed out earlier see the new contents.
     * Null or empty input clears memory and removes the key. Example: ["a","b"] is stored as
     * "a,b,"; on loading, split drops the trailing empty string and gives [a, b].
     */
    public static synchronized void saveOwnedProducts(List<String> ownedProductsTmp) {
        if (ownedProducts == null) {
            ownedProducts = new CopyOnWriteArrayList<>();
        } else {
            ownedProducts.clear();
        }
        if (ownedProductsTmp == null || ownedProductsTmp.size() == 0) {
            HSPreferences.getNamedInstance(HSApplication.getContext(), "IAB_STATE").remove("OWNED_PRODUCTS");
        } else {
            ownedProducts.addAll(ownedProductsTmp);
            StringBuilder sb = new StringBuilder();
            for (String sku : ownedProductsTmp) {
                sb.append(sku);
                sb.append(",");
            }

            Logger.d("LibIAP", "saveOwnedProducts:" + sb);

            HSPreferences.getNamedInstance(HSApplication.getContext(), "IAB_STATE")
                         .putString("OWNED_PRODUCTS", sb.toString());
        }
    }

    private static synchronized void addOwnedProduct(String sku) {
        // A copy is needed because saveOwnedProducts clears the shared list before adding; passing
        // the live list would empty it first. Duplicates are not filtered, so adding a SKU that is
        // already owned stores it twice.
        List<String> oldOwnedProducts = new ArrayList<>(getOwnedProducts());
        oldOwnedProducts.add(sku);
        saveOwnedProducts(oldOwnedProducts);
    }

    public static synchronized List<String> getOwnedProducts() {
        if (ownedProducts != null) {
            return ownedProducts;
        } else {
            ownedProducts = new CopyOnWriteArrayList<>();
            // Reached only on the first read after process start; an absent key yields an empty
            // list.
            String ownedProductStr = HSPreferences.getNamedInstance(HSApplication.getContext(), "IAB_STATE")
                                                  .getString("OWNED_PRODUCTS", "");
            if (!TextUtils.isEmpty(ownedProductStr)) {
                try {
                    Collections.addAll(ownedProducts, ownedProductStr.split(","));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return ownedProducts;
        }
    }

    /**
     * The SKU is saved before the token's flag is written.
     */
    public static void markVerified(Purchase purchase) {
        addOwnedProduct(purchase.getSku());
        HSPreferences.getNamedInstance(HSApplication.getContext(), "IAB_STATE")
                     .putBoolean(purchase.getToken() + "_VERIFY_STATE", true);
    }

    /**
     * The key is the token plus a fixed suffix; any token that was never marked reads as false.
     */
    public static boolean isVerified(String purchaseToken) {
        return HSPreferences.getNamedInstance(HSApplication.getContext(), "IAB_STATE")
                            .getBoolean(purchaseToken + "_VERIFY_STATE", false);
    }

    public static String getVerifyAppId() {
        return AppConfig.getString("libIAP", "Verify", "ByServer", "AppID");
    }

    public static String getVerifyUrl() {
        return AppConfig.getString("libIAP", "Verify", "ByServer", "Url");
    }
    public static String getVerifySignatureKey() {
        return AppConfig.getString("libIAP", "Verify", "ByDevice", "SignatureKey");
    }

    public static boolean isInAppSku(String sku) {
        return inAppSkus.contains(sku);
    }

    public static boolean isSubsSku(String sku) {
        return subsSkus.contains(sku);
    }
}
