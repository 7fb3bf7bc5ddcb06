/*
 * Lets the user pick a donation amount and buy it through BillingHelper. onCreate builds the SKU
 * list and starts asynchronous setup with the "b64" extra. Only after setup succeeds does it
 * register a PurchaseReceiver and query the inventory. inventoryListener rebuilds the parallel
 * lists of prices and SKUs that are still unbought. add and remove move index through those lists,
 * and send buys the SKU at index, so all three depend on the lists staying the same length.
 */
package com.cydevik.dev.donation;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cydevik.dev.findfile.R;

import java.util.ArrayList;

public class billing extends Activity implements PurchaseReceiver.UpdateListener {

    private TextView valueView;

    /**
     * SKU ids to query, in display order; availableAmounts follows this order.
     */
    private ArrayList<String> amounts = new ArrayList<String>();
    private ArrayList<String> availableAmounts = new ArrayList<String>();
    private ArrayList<String> availableSkus = new ArrayList<String>();
    /**
     * Position of the shown price in availableAmounts and of its SKU in availableSkus. add and
     * remove keep it within 0 to size-1, and each successful query resets it to 0.
     */
    private int index = 0;

    private String packageName;

    PurchaseReceiver purchaseReceiver;

    BillingHelper helper;

    private void openMarketPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        startActivity(intent);
    }

    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("billing", "Purchase finished: " + result + ", purchase: " + purchase);

            if (helper == null) return;

            Log.d("billing", "Purchase successful.");
        }
    };

    BillingHelper.ConsumeFinishedListener consumeListener = new BillingHelper.ConsumeFinishedListener() {
    };

    BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("billing", "Query inventory finished.");

            if (helper == null) return;

            if (result.isFailure()) {
                return;
            }

            Log.d("billing", "Query inventory was successful.");

            // Rebuilt on every query, so amounts bought since the last query drop out; it holds
            // prices from getPrice, and availableSkus their SKUs at the same index.
            availableAmounts = new ArrayList<>();
            availableSkus = new ArrayList<>();

            // Walks amounts in order and skips SKUs already owned or without store details. For
            // example, if "1" is owned and "maximum" has no details, the list holds the prices for
            // minimum, 2, 5 and 10.
            for (int i = 0; i < amounts.size(); i++) {
                String amount = amounts.get(i);
                Purchase purchase = inventory.getPurchase(amount);
                if (purchase != null) continue;

                SkuDetails skuDetails = inventory.getSkuDetails(amount);
                if (skuDetails != null) {
                    availableAmounts.add(skuDetails.getPrice());
                    availableSkus.add(amount);
                }
            }

            // The controls and first price appear only when something is left to buy. index goes
            // back to 0 because the new lists may be shorter than the old index.
            if (availableAmounts.size() > 0) {
                findViewById(R.id.sum).setVisibility(View.VISIBLE);
                findViewById(R.id.send).setVisibility(View.VISIBLE);
                index = 0;
                valueView.setText(availableAmounts.get(0));
            } else {
                findViewById(R.id.sum).setVisibility(View.GONE);
                findViewById(R.id.send).setVisibility(View.GONE);
            }

            Log.d("billing", "Initial inventory query finished; enabling main UI.");
        }
    };

    @Override
    public void onPurchasesUpdated() {

        Log.d("billing", "Received broadcast notification. Querying inventory.");
        try {
            // Re-querying after a purchase broadcast drops newly bought amounts from the list.
            helper.queryInventoryAsync(inventoryListener, amounts);
        } catch (BillingHelper.BillingException e) {
            return;
        }
    }

    public void add(View view) {
        // Stops at the last entry; with an empty list, size-1 is -1, so nothing happens.
        if (index < availableAmounts.size() - 1) {
            index++;
            valueView.setText(availableAmounts.get(index));
        }
    }

    @Override
    public void onBackPressed() {
        // purchaseReceiver stays null unless setup succeeded, so this unregisters only a
        // registered receiver.
        if (purchaseReceiver != null) unregisterReceiver(purchaseReceiver);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing);

        Intent intent = getIntent();

        String b64 = intent.getStringExtra("b64");
        packageName = intent.getStringExtra("packageName");

        amounts.add("minimum");
        amounts.add("1");
        amounts.add("2");
        amounts.add("5");
        amounts.add("10");
        amounts.add("maximum");

        // Setup runs asynchronously, so the receiver and the first query happen only inside the
        // callback.
        helper = new BillingHelper(this, b64);
        helper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {

                Log.d("billing", "Setup finished.");

                if (!result.isSuccess()) {
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (helper == null) return;

                // Registered only after a successful setup, so a broadcast can't trigger a query
                // before the helper is ready.
                purchaseReceiver = new PurchaseReceiver(billing.this);
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(purchaseReceiver, filter);

                // Billing is set up; query the inventory of the donation amounts.
                try {
                    helper.queryInventoryAsync(inventoryListener, amounts);
                } catch (BillingHelper.BillingException e) {
                }
            }
        });

        // The query callback writes to valueView, so it must be set before any query result
        // arrives.
        valueView = (TextView) findViewById(R.id.value);

        View view = findViewById(R.id.rating);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch is consumed, so the page is opened and the click dispatched by hand
                // once, on ACTION_UP.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    openMarketPage();
                    v.performClick();
                }
                return true;
            }
        });
    }

    public void remove(View view) {
        // Mirrors add; stops at the first entry, so index never goes below 0.
        if (index > 0) {
            index--;
            valueView.setText(availableAmounts.get(index));
        }
    }

    public void send(View view) {
        try {
            // Buys the SKU parallel to the shown price, with request code 10001 and an empty
            // payload. The send button is visible only when availableSkus is non-empty.
            helper.launchPurchaseFlow(billing.this, availableSkus.get(index), 10001,
                    purchaseListener, "");
        } catch (BillingHelper.BillingException e) {
            Toast.makeText(billing.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
