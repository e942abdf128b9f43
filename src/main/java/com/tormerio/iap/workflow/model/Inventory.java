/*
 * Queries fill it through the add methods. Purchases are keyed by sku and details by product id,
 * so adding the same key again replaces the earlier entry. The getters return new lists built from
 * the maps, so callers can change them freely.
 */
package com.tormerio.iap.workflow.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: the owned purchases by sku, and any sku details.
 */
public class Inventory {

    /**
     * Insertion-ordered. A repeated sku replaces the value but keeps the first entry's position.
     */
    private Map<String, Purchase> purchaseMap = new LinkedHashMap<>();
    /**
     * Unordered; a repeated product id replaces the earlier details.
     */
    private Map<String, SkuDetails> skuMap = new HashMap<>();

    public void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    public void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getProductId(), details);
    }

    public List<Purchase> getPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<>();
        for (Purchase purchase : purchaseMap.values()) {
            // Compares by equals, so a purchase whose type is null would throw here.
            if (purchase.getType().equals(itemType)) {
                skus.add(purchase.getSku());
            }
        }
        return skus;
    }

    /**
     * The owned skus of every item type.
     */
    public List<String> getAllPurchases() {
        // In the order the purchases were first added.
        return new ArrayList<>(purchaseMap.keySet());
    }
}
