/*
 * Keeps a store purchase's JSON string and signature exactly as given, and reads four fields out
 * of that JSON once, in the constructor. Malformed JSON makes the constructor throw JSONException.
 * Because optString defaults to "", a missing field becomes an empty string, so the four field
 * getters never return null.
 */
package com.aldelia.plugin.util.iap;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store gives it: its JSON and the store's signature of it. */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
