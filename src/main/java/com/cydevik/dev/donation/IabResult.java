package com.cydevik.dev.donation;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get the message by calling
 * {@link #getMessage()}. You can also inquire whether a result is a
 * success or a failure by calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
    int responseCode;
    String message;

    public IabResult(int responseCode, String message) {
        this.responseCode = responseCode;
        // A null, empty or whitespace-only message falls back to the description of the code
        // alone.
        if (message == null || message.trim().length() == 0) {
            this.message = BillingHelper.describeResponse(responseCode);
        } else {
            this.message = message + " (response: " + BillingHelper.describeResponse(responseCode) + ")";
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only response code 0 counts as success; any other code is a failure.
        return responseCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
