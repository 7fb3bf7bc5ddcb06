package com.cydevik.dev.donation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned in-app item, as the billing service returns it. BillingHelper has already checked its
 * signature, so only the JSON data is kept.
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String sku;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.sku = new JSONObject(jsonPurchaseInfo).optString("productId");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "): " + originalJson;
    }
}
