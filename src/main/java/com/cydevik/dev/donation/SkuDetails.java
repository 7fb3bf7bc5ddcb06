/*
 * Reads productId and price from the service's JSON once, in the constructor, and keeps the raw
 * text for toString. optString yields an empty string for a missing key, while unreadable JSON
 * throws JSONException, which the inventory query reports as BAD_RESPONSE.
 */
package com.cydevik.dev.donation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item on sale, parsed from the JSON that the billing service returns for it.
 */
public class SkuDetails {
    private final String itemType;
    private final String json;
    private final String sku;
    private final String price;

    public SkuDetails(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        JSONObject o = new JSONObject(json);
        this.sku = o.optString("productId");
        this.price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails(type:" + itemType + "): " + json;
    }
}
