/*
 * Holds purchases keyed by product id; addPurchase is package-private, so only this package fills
 * it, and it replaces an earlier purchase of the same id.
 */
package com.ixreto.bazaar.iab.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases that Bazaar lists as owned, by product id.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
