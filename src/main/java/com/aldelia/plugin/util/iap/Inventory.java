/*
 * Holds one store query's result in two insertion-ordered maps keyed by sku, one for product
 * details and one for owned purchases. The package-private add methods fill them and the public
 * getters read them, giving null for a sku or order id that is not held.
 */
package com.aldelia.plugin.util.iap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What a query of the store found: the products' details and the purchases owned, by sku. */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public List<SkuDetails> getSkuList() {
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public Purchase getPurchaseByOrderId(String orderId) {
        for (Purchase purchase : mPurchaseMap.values()) {
            if (purchase.getOrderId().equals(orderId)) {
                return purchase;
            }
        }
        return null;
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        // A second purchase of the same sku replaces the first but keeps the first's place in
        // iteration order.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
