/*
 * Forwards every broadcast it receives to the UpdateListener given at construction, without
 * reading the intent. A null listener turns each broadcast into a no-op.
 */
package com.cydevik.dev.donation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver to notify the billing activity of changes in purchases.
 */
public class PurchaseReceiver extends BroadcastReceiver {
    public interface UpdateListener {
        public void onPurchasesUpdated();
    }
    private final UpdateListener listener;

    public PurchaseReceiver(UpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (this.listener != null) this.listener.onPurchasesUpdated();
    }
}
