/*
 * Immutable pair of a response code and a message, the value every IabHelper listener receives.
 * Success means exactly the code 0, so any helper code below 0 and any nonzero service code is a
 * failure.
 */
package com.aldelia.plugin.util.iap;

/** The outcome of a billing operation: the billing API's response code (or the helper's own, below 0) and a message. */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
