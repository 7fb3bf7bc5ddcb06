/*
 * Runs the donation screen under Robolectric against a PlayStoreBillingService fake, which the
 * shadow application hands out for the billing bind intent. Purchases are recorded in the fake
 * with RSA signatures from generated key pairs. The screen is opened from MainActivity's donate
 * button, optionally with the matching public key, so each test decides whether purchases verify.
 * The prices shown and the buy intents sent show which SKUs the screen treats as owned. The hold
 * latch lets a test park the inventory query inside getPurchases to keep that operation open.
 */
package com.cydevik.dev.donation;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingService;
import com.cydevik.dev.findfile.Flow;
import com.cydevik.dev.findfile.MainActivity;
import com.cydevik.dev.findfile.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Listed in the order the screen steps through; PRICES[i] is the price of SKUS[i].
     */
    private static final String[] SKUS = {"minimum", "1", "2", "5", "10", "maximum"};
    private static final String[] PRICES = {"0.50 €", "1.00 €", "2.00 €", "5.00 €", "10.00 €", "20.00 €"};

    private final Application app = RuntimeEnvironment.getApplication();
    private PlayStoreBillingService store;
    /** While set, the store's answer to a purchases query waits for it. */
    private volatile CountDownLatch hold;

    @Before
    public void setUp() {
        Map<String, String> products = new LinkedHashMap<>();
        for (int i = 0; i < SKUS.length; i++) {
            products.put(SKUS[i], PRICES[i]);
        }
        // The fake is built afresh for each test, so recorded purchases don't carry over; its
        // getPurchases first waits on hold.
        store = new PlayStoreBillingService(app, products) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                try {
                    // This runs on BillingHelper's worker thread, so waiting blocks the query
                    // while the main looper keeps going.
                    if (hold != null) hold.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return super.getPurchases(apiVersion, packageName, type, continuationToken);
            }
        };
    }

    private void registerStore() {
        // Tests that skip this call leave the bind intent with no service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PlayStoreBillingService"), store);
    }

    /** Opens the donation screen as the donate button does; a test key, if given, replaces the app's. */
    private billing open(KeyPair key) {
        MainActivity main = Flow.start();
        main.findViewById(R.id.donate).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // NO_WRAP gives one line of Base64, which BillingHelper decodes with Base64.DEFAULT.
        if (key != null) intent.putExtra("b64", Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));
        return Robolectric.buildActivity(billing.class, intent).setup().get();
    }

    private billing openShowingPrices(KeyPair key) {
        final billing screen = open(key);
        // A non-empty price means the inventory query has answered.
        Flow.await(() -> shown(screen).length() > 0);
        return screen;
    }

    private static String shown(billing screen) {
        return ((TextView) screen.findViewById(R.id.value)).getText().toString();
    }

    /**
     * Child 0 steps to the previous amount and child 2 to the next.
     */
    private static View sumButton(billing screen, int child) {
        return ((ViewGroup) screen.findViewById(R.id.sum)).getChildAt(child);
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private void recordPurchase(String sku, PrivateKey signer) throws Exception {
        // Signed over the UTF-8 bytes of this exact string, as BillingHelper.verify checks it.
        String data = new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer);
        signature.update(data.getBytes("UTF-8"));
        store.recordPurchase(data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    @Test
    public void firstPriceShowsAndPlusMinusStepThroughStoppingAtTheEnds() {
        registerStore();
        billing screen = openShowingPrices(null);
        assertEquals(PRICES[0], shown(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.send).getVisibility());

        // Minus on the first amount stays on PRICES[0].
        sumButton(screen, 0).performClick();
        assertEquals(PRICES[0], shown(screen));
        // Seven taps from index 0 would go past the last index, 5, so the display stops at
        // PRICES[5].
        for (int i = 0; i < SKUS.length + 1; i++) {
            sumButton(screen, 2).performClick();
        }
        assertEquals(PRICES[5], shown(screen));
        sumButton(screen, 0).performClick();
        assertEquals(PRICES[4], shown(screen));
    }

    @Test
    public void sendBuysTheShownAmountAlsoWhenAnEarlierOneIsOwned() throws Exception {
        KeyPair keys = keys();
        recordPurchase("minimum", keys.getPrivate());
        registerStore();
        billing screen = openShowingPrices(keys);
        // With "minimum" owned and verified, the first amount offered is PRICES[1].
        assertEquals(PRICES[1], shown(screen));

        sumButton(screen, 2).performClick();
        assertEquals(PRICES[2], shown(screen));
        screen.findViewById(R.id.send).performClick();

        IntentSenderRequest request = shadowOf(screen).getLastIntentSenderRequest();
        // 10001 is the request code the screen passes to launchPurchaseFlow.
        assertEquals(10001, request.requestCode);
        Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // The fake store puts the SKU in the buy intent's data, so "2" shows that the displayed
        // amount was bought.
        assertEquals("2", buy.getData().getSchemeSpecificPart());
    }

    @Test
    public void purchasesThatDoNotVerifyStayOnOffer() throws Exception {
        KeyPair keys = keys();
        // Signed by a fresh pair, not the one whose public key the screen gets, so it fails to
        // verify.
        recordPurchase("minimum", keys().getPrivate());
        registerStore();
        assertEquals(PRICES[0], shown(openShowingPrices(keys)));

        recordPurchase("1", keys.getPrivate());
        // Opened without the test key, even the properly signed "1" doesn't verify, and the first
        // amount stays on offer.
        assertEquals(PRICES[0], shown(openShowingPrices(null)));
    }

    @Test
    public void purchasesUpdatedQueriesAgainAndNothingLeftHidesTheAmounts() throws Exception {
        KeyPair keys = keys();
        registerStore();
        final billing screen = openShowingPrices(keys);
        // Two taps select PRICES[2] before the update.
        sumButton(screen, 2).performClick();
        sumButton(screen, 2).performClick();
        recordPurchase("minimum", keys.getPrivate());

        // The broadcast makes the screen query again, and the selection then falls back to the
        // first amount not owned, PRICES[1].
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Flow.await(() -> shown(screen).equals(PRICES[1]));
        screen.findViewById(R.id.send).performClick();
        Intent buy = shadowOf(((RoboIntentSender) shadowOf(screen).getLastIntentSenderRequest().intentSender)
                .getPendingIntent()).getSavedIntent();
        assertEquals("1", buy.getData().getSchemeSpecificPart());

        // Buying every remaining SKU leaves nothing to offer, so the amount picker and the send
        // button are hidden.
        for (int i = 1; i < SKUS.length; i++) {
            recordPurchase(SKUS[i], keys.getPrivate());
        }
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Flow.await(() -> screen.findViewById(R.id.sum).getVisibility() == View.GONE);
        assertEquals(View.GONE, screen.findViewById(R.id.send).getVisibility());
    }

    @Test
    public void sendWhileAQueryRunsShowsTheBillingError() {
        registerStore();
        billing screen = openShowingPrices(null);
        // Set before the broadcast so the new query parks in getPurchases; idle lets the receiver
        // start that query.
        hold = new CountDownLatch(1);
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();

        // The tap comes while queryInventory still holds the operation flag, so launchPurchaseFlow
        // throws and the screen shows the message. Releasing the latch afterwards lets the query
        // finish.
        screen.findViewById(R.id.send).performClick();
        hold.countDown();

        assertEquals("Can't start launchPurchaseFlow while queryInventory is running", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getLastIntentSenderRequest());
    }

    @Test
    public void withNoBillingServiceNoPriceShows() {
        billing screen = open(null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", shown(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.sum).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.send).getVisibility());
    }

    @Test
    public void oneTapOnRatingOpensTheStorePageOnce() {
        billing screen = open(null);
        View rating = screen.findViewById(R.id.rating);
        shadowOf(screen).clearNextStartedActivities();

        // A down and an up ten milliseconds later form one tap; the final assertion checks that it
        // started only one activity.
        rating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        rating.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));

        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("market://details?id=com.cydevik.dev.findfile", page.getDataString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
