/*
 * Pins how IabResult builds its message and success flag. A null, empty or blank message is
 * replaced by the code's description, and a given message gets that description appended. 0 counts
 * as success, while 3 and REMOTE_EXCEPTION do not.
 */
package com.cydevik.dev.donation;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IabResultTest {

    @Test
    public void messageAndSuccessRules() {
        IabResult ok = new IabResult(0, null);
        assertEquals("OK", ok.getMessage());
        assertTrue(ok.isSuccess());

        IabResult blank = new IabResult(3, "  ");
        assertEquals("Billing unavailable", blank.getMessage());
        assertTrue(blank.isFailure());

        assertEquals("Refused (response: Item already owned)", new IabResult(7, "Refused").getMessage());
        assertEquals("Unknown response code 42", new IabResult(42, "").getMessage());
        assertFalse(new IabResult(BillingHelper.REMOTE_EXCEPTION, "x").isSuccess());
    }
}
