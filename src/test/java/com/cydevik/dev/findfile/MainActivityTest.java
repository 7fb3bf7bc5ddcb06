/*
 * Checks the start screen's two buttons by the intents their taps start, as recorded by
 * Robolectric for the activity.
 */
package com.cydevik.dev.findfile;

import android.content.Intent;
import android.widget.EditText;

import com.cydevik.dev.donation.billing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void searchButtonStartsResultsWithTheTypedQuery() {
        MainActivity main = Flow.start();
        ((EditText) main.findViewById(R.id.query)).setText("Report");
        main.findViewById(R.id.search).performClick();

        // getNextStartedActivity takes the most recent start off the recorded queue, so each test
        // reads the one intent its tap produced.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DisplayMessageActivity.class.getName(), started.getComponent().getClassName());
        // The query travels exactly as typed, capital R kept, in the MESSAGE extra.
        assertEquals("Report", started.getStringExtra("MESSAGE"));
    }

    @Test
    public void donateButtonStartsBillingWithThisPackage() {
        MainActivity main = Flow.start();
        main.findViewById(R.id.donate).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        // Donate opens the billing activity and names this app's package in packageName.
        assertEquals(billing.class.getName(), started.getComponent().getClassName());
        assertEquals("com.cydevik.dev.findfile", started.getStringExtra("packageName"));
        assertEquals("", started.getStringExtra("b64"));
    }
}
