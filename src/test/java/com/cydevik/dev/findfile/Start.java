/*
 * Launches MainActivity under Robolectric with a local billing service bound in place of the real
 * one, then prints its view tree to the console so the start screen can be read. The products map
 * gives that service the SKUs and prices it answers with.
 */
package com.cydevik.dev.findfile;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start with Robolectric as the host: the Play Store's billing stand-in is bound for
 * the billing intent, MainActivity is launched, and its screen is printed.
 * Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // LinkedHashMap keeps the SKUs in listed order; skus and prices are parallel arrays paired
        // by index, so minimum gets the first price.
        Map<String, String> products = new LinkedHashMap<>();
        String[] skus = {"minimum", "1", "2", "5", "10", "maximum"};
        String[] prices = {"0.50 €", "1.00 €", "2.00 €", "5.00 €", "10.00 €", "20.00 €"};
        for (int i = 0; i < skus.length; i++) {
            products.put(skus[i], prices[i]);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PlayStoreBillingService"),
                new PlayStoreBillingService(app, products));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(main.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    /**
     * Prints one line per view, depth-first: the simple class name, the resource entry name after
     * # when an id is set, and quoted text and hint for text views. Each child level indents two
     * more spaces.
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) line += " #" + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line += " \"" + text.getText() + "\"" + (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : "");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
