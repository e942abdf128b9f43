package com.tormerio.iap.workflow.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the item type, the purchase data JSON and its signature.
 */
public class Purchase {

    /**
     * The developer payload the purchase was started with (the JSON PurchaseFlow builds).
     */
    protected String json;
    private String itemType;
    private String originalJson;
    private String signature;
    private String sku;
    private String orderId;
    private String token;
    private String googleAccount;
    private String googleEventId;

    /**
     * @throws IllegalArgumentException when the purchase data is not JSON
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        try {
            JSONObject o = new JSONObject(jsonPurchaseInfo);
            sku = o.optString("productId");
            orderId = o.optString("orderId");
            token = o.optString("purchaseToken");
            json = o.optString("developerPayload");
            // "" when the purchase data has no such key.
            googleAccount = o.optString("googleAccount");
            googleEventId = o.optString("googleEventId");
        } catch (JSONException e) {
            throw new IllegalArgumentException("purchase data is not JSON: " + jsonPurchaseInfo, e);
        }
    }

    public String getType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getGoogleAccount() {
        return googleAccount;
    }

    public String getGoogleEventId() {
        return googleEventId;
    }
}
