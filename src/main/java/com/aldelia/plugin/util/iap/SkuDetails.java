/*
 * Parses a product's JSON once in the constructor and then serves its fields read-only. Malformed
 * JSON throws JSONException. A missing text field gives "" and missing micros give 0, so
 * getPriceAmount then reports 0.0.
 */
package com.aldelia.plugin.util.iap;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store gives them. */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final String mPriceCurrencyCode;
    private final long mPriceAmountMicros;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mPriceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    /** The price as a number, from the store's micros: 990000 gives 0.99. */
    public double getPriceAmount() {
        // Dividing by the double 1000000.0 keeps the fraction, whereas integer division would turn
        // 990000 into 0.
        return mPriceAmountMicros / 1000000.0;
    }
}
