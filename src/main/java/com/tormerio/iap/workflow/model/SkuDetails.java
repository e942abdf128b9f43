/*
 * Reads only productId and price from the store's JSON.
 */
package com.tormerio.iap.workflow.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store's sku-details call gives them.
 */
public class SkuDetails {

    private String productId;
    private String price;

    /**
     * itemType is not stored. Bad JSON throws JSONException, and a missing key gives "".
     */
    public SkuDetails(String itemType, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        price = o.optString("price");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }
}
