/*
 * Talks to the Play billing service through the IInAppBillingService binder interface. startSetup
 * binds the service and stores the interface in the service field once it connects.
 * queryInventoryAsync and launchPurchaseFlow then call through that field, so they rely on setup
 * having connected first. The inventory query runs on a new thread: it pages through owned
 * purchases, keeps only those whose signature verifies against the constructor's key, adds the SKU
 * details, and posts its answer to the main looper. Both operations guard one shared field,
 * runningOperation, which startOperation sets; it is cleared on the main thread for the query and
 * in a finally block for the purchase.
 */
package com.cydevik.dev.donation;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of Play's in-app billing, version 3: setup, inventory query and the start of a
 * purchase. One operation runs at a time; starting another meanwhile throws BillingException.
 */
public class BillingHelper {
    /**
     * Passed as the API version to each of the four service calls below.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Same code as index 3 of RESPONSES; the helper also uses it when the bind fails or yields no
     * interface.
     */
    static final int BILLING_UNAVAILABLE = 3;
    // Failures of the helper itself, beside the response codes of the billing service.
    static final int REMOTE_EXCEPTION = -1001;
    static final int BAD_RESPONSE = -1002;
    static final int SEND_INTENT_FAILED = -1003;

    /**
     * Indexed by the service's response code 0 to 8, so describeResponse(7) returns "Item already
     * owned".
     */
    private static final String[] RESPONSES = {"OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error",
            "Item already owned", "Item not owned"};

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    /**
     * The inventory is passed even on failure; if purchases were read but the details query
     * failed, it holds the purchases only.
     */
    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * launchPurchaseFlow calls this only when it fails, and always with a null purchase; a flow
     * that starts reports back through the activity's result under the request code.
     */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Declared by the donation screen, which consumes nothing. */
    public interface ConsumeFinishedListener {
    }

    /**
     * Thrown by startOperation, with a message such as "Can't start launchPurchaseFlow while
     * queryInventory is running".
     */
    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final String publicKey;
    /**
     * Posts the query's answer to the main thread, where the listener runs and runningOperation is
     * cleared.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onServiceConnected and reset to null in onServiceDisconnected.
     */
    private IInAppBillingService service;
    /**
     * Name of the operation in progress, or null when none is; startOperation reads it to refuse a
     * second one.
     */
    private String runningOperation;

    public BillingHelper(Context context, String base64PublicKey) {
        // The application context is kept, so the binding and package-name lookups don't hold on
        // to the passed activity.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    /**
     * Codes 0 to 8 come from the table, and the three helper codes get their own text. Any other
     * code is reported by number, e.g. 42 gives "Unknown response code 42".
     */
    public static String describeResponse(int code) {
        if (code >= 0 && code < RESPONSES.length) return RESPONSES[code];
        switch (code) {
            case REMOTE_EXCEPTION: return "Remote exception during the operation";
            case BAD_RESPONSE: return "Bad response from the billing service";
            case SEND_INTENT_FAILED: return "Buy intent could not be sent";
            default: return "Unknown response code " + code;
        }
    }

    /**
     * Binds the billing service and reports whether it supports in-app items.
     */
    public void startSetup(final SetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // A null interface means no usable service, reported as BILLING_UNAVAILABLE.
                if (service == null) {
                    listener.onSetupFinished(new IabResult(BILLING_UNAVAILABLE, "No billing service"));
                    return;
                }
                try {
                    // A response of 0 means in-app items are supported; any other code is passed
                    // on unchanged as the result's code.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onSetupFinished(new IabResult(response, response == 0 ? "Billing supported" : "In-app billing not supported"));
                } catch (RemoteException e) {
                    listener.onSetupFinished(new IabResult(REMOTE_EXCEPTION, "Setup failed"));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // setPackage makes the intent explicit, which bindService requires for service intents on
        // recent Android releases.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // bindService returns false when nothing answers the intent, and then the listener hears
        // at once; otherwise it hears later from onServiceConnected.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new IabResult(BILLING_UNAVAILABLE, "No billing service"));
        }
    }

    /**
     * Off the UI thread, fills an Inventory with the owned purchases whose signature verifies and
     * with the details of the given SKUs, then answers on the UI thread.
     */
    public void queryInventoryAsync(final QueryInventoryListener listener, final List<String> skus) throws BillingException {
        // Called on the caller's thread before the worker starts, so a clash throws
        // BillingException to the caller rather than on the worker.
        startOperation("queryInventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inventory);
                    // SKU details are asked for only when the purchases query returned 0;
                    // otherwise that code becomes the result.
                    if (response == 0) response = querySkuDetails(inventory, skus);
                    result = new IabResult(response, response == 0 ? "Inventory queried" : "Inventory query failed");
                } catch (RemoteException e) {
                    result = new IabResult(REMOTE_EXCEPTION, "Inventory query failed");
                } catch (JSONException e) {
                    result = new IabResult(BAD_RESPONSE, "Inventory query failed");
                }
                final IabResult answer = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the listener runs, so the listener may start the next
                        // operation itself.
                        runningOperation = null;
                        listener.onQueryInventoryFinished(answer, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Gets the buy intent of the SKU and starts it for a result, or reports why it can't.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String payload) throws BillingException {
        // The flag is cleared in the finally block once the buy intent has been sent or refused.
        // Another operation may therefore start while the purchase screen is still open.
        startOperation("launchPurchaseFlow");
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buy.getInt("RESPONSE_CODE");
            // IabResult appends the code's description to the message. A refusal with 7 for SKU
            // "2" therefore reads "Purchase of 2 refused (response: Item already owned)".
            if (response != 0) {
                listener.onPurchaseFinished(new IabResult(response, "Purchase of " + sku + " refused"), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // The buy intent's result comes back to the activity's onActivityResult under
            // requestCode; the trailing zeros set no flags.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            listener.onPurchaseFinished(new IabResult(REMOTE_EXCEPTION, "Purchase of " + sku + " failed"), null);
        } catch (IntentSender.SendIntentException e) {
            listener.onPurchaseFinished(new IabResult(SEND_INTENT_FAILED, "Purchase of " + sku + " failed"), null);
        } finally {
            runningOperation = null;
        }
    }

    private void startOperation(String operation) throws BillingException {
        if (runningOperation != null) {
            throw new BillingException("Can't start " + operation + " while " + runningOperation + " is running");
        }
        runningOperation = operation;
    }

    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        // A null token asks for the first page.
        String token = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, token);
            int response = owned.getInt("RESPONSE_CODE");
            // A non-zero code stops paging and is returned as-is; purchases from earlier pages
            // stay in the inventory.
            if (response != 0) return response;
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // If either list is missing, the whole answer becomes BAD_RESPONSE.
            if (data == null || signatures == null) return BAD_RESPONSE;
            // Data and signature are paired by index. A purchase that fails verify is left out
            // silently, so the screen keeps offering it.
            for (int i = 0; i < data.size(); i++) {
                if (verify(data.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i)));
                }
            }
            // Paging ends when the service gives no token or an empty one.
            token = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(token));
        return 0;
    }

    private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // Bundle.putStringArrayList takes an ArrayList, hence the copy of the given list.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != 0) return response;
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if (list == null) return BAD_RESPONSE;
        for (String json : list) {
            inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
        }
        return 0;
    }

    /**
     * Whether the signature (SHA1withRSA) of the purchase data verifies against the public key.
     * With no key, or a key or signature that can't be read, nothing verifies.
     */
    private boolean verify(String data, String signature) {
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) return false;
        try {
            // The key is decoded from Base64 X.509 form on every call, so a key string that can't
            // be read makes every purchase fail.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string the service returned,
            // so that string must reach here unchanged.
            check.update(data.getBytes("UTF-8"));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
