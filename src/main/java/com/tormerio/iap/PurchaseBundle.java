/*
 * Adds a purchase time to a Purchase and reads extra fields from the inherited json string. Each
 * getter parses json again on every call. An empty json string, or one that fails to parse, makes
 * the getter return its fallback: null, or 1 for the verification mode.
 */
package com.tormerio.iap;

import android.text.TextUtils;

import com.tormerio.iap.workflow.model.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the purchased product entity.
 */
public class PurchaseBundle extends Purchase
{
    /**
     * Set by the constructors but read by nothing; getMid reads "mid" from the JSON instead.
     */
    protected String mid;
    /**
     * Both constructors overwrite this, so the 0 initial value is never seen.
     */
    protected long purchaseTime = 0;

    public PurchaseBundle(String itemType, String purchaseData, String signature, String mid, long purchaseTime)
    {
        super(itemType, purchaseData, signature);
        this.mid = mid;
        this.purchaseTime = purchaseTime;
    }

    public PurchaseBundle(Purchase oldPurchase, String mid, long purchaseTime)
    {
        // The item type, purchase data and signature are taken from oldPurchase.
        this(oldPurchase.getType(), oldPurchase.getOriginalJson(), oldPurchase.getSignature(), mid, purchaseTime);
    }

    public JSONObject getUserInfo()
    {
        if (!TextUtils.isEmpty(json))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(json);
                return jsonObject.optJSONObject("user_info");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    public long getPurchaseTime()
    {
        return purchaseTime;
    }

    public int getVerificationMode()
    {
        // Null or empty json falls through to the fallback of 1.
        if (!TextUtils.isEmpty(json))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(json);
                // optInt returns 0 when the key is missing or not numeric. So json "{}" gives 0,
                // while an empty json gives 1. IAPManager documents 0 as on-device verification
                // and 1 as server verification.
                return jsonObject.optInt("verification_mode");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return 1;
    }

    public String getMid()
    {
        if (!TextUtils.isEmpty(json))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(json);
                // optString returns "" for a missing key, so the result is null only when json is
                // empty or unparsable.
                return jsonObject.optString("mid");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    public PurchaseType getPurchaseType()
    {
        if (!TextUtils.isEmpty(json))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(json);
                // A missing key gives "", and valueOf("") throws. valueOf is also case-sensitive,
                // so "gift" throws as well. The broad catch below turns either case into null.
                return PurchaseType.valueOf(jsonObject.optString("purchase_type"));
            }
            catch (Exception e)
            {
            }
        }
        return null;
    }

    public enum PurchaseType
    {
        GIFT, SERVICE
    }
}
