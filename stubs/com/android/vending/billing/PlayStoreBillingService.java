/*
 * Stand-in for the Play Store's billing service, which this host lacks. It answers that billing
 * is supported, gives the details of the asked SKUs found in the product list its creator hands
 * it, owns nothing (unpaid) until a test records a purchase, and answers a buy request with an
 * intent naming the SKU that never completes a payment.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub {

    private final Context context;
    /** Price of each SKU on sale, by SKU. */
    private final Map<String, String> products;
    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private final ArrayList<String> purchaseData = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();

    public PlayStoreBillingService(Context context, Map<String, String> products) {
        this.context = context;
        this.products = products;
    }

    /** Records an owned purchase: its JSON data, which names productId, and its signature. */
    public void recordPurchase(String data, String signature) throws JSONException {
        ownedSkus.add(new JSONObject(data).getString("productId"));
        purchaseData.add(data);
        signatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (products.containsKey(sku)) {
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", products.get(sku)).toString());
                }
            }
        } catch (JSONException e) {
            return response(6);
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!products.containsKey(sku)) {
            return response(4);
        }
        if (ownedSkus.contains(sku)) {
            return response(7);
        }
        Intent intent = new Intent("com.android.vending.billing.PURCHASE", Uri.fromParts("sku", sku, null));
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
        return bundle;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
