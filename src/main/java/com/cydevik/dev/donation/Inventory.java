/*
 * Keeps SKU details and purchases in two separate maps keyed by SKU, filled through the
 * package-private add methods and read back by SKU. Adding a second entry with the same SKU
 * replaces the first, and a lookup of an unknown SKU returns null.
 */
package com.cydevik.dev.donation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchases.
 */
public class Inventory {
    private final Map<String,SkuDetails> skuDetails = new HashMap<>();
    private final Map<String,Purchase> purchases = new HashMap<>();

    Inventory() { }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addSkuDetails(SkuDetails d) {
        skuDetails.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }

    /**
     * Collects the SKUs of purchases whose item type equals itemType, in the HashMap's unspecified
     * order, and returns an empty list when none match.
     */
    List<String> getPurchasesByType(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : purchases.values()) {
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }
}
