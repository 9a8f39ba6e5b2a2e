/*
 * Holds the owned purchases, keyed by sku. Only code in the iap package can add to it, because
 * addPurchase is package-private. A later purchase of the same sku replaces the earlier one, and
 * getPurchase returns null for a sku that was never added.
 */
package com.nordanix.armedheroes.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that the player owns, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
