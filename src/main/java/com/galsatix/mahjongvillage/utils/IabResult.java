package com.galsatix.mahjongvillage.utils;

import com.android.billingclient.api.BillingClient;

/**
 * The result of a billing operation: a BillingClient response code (or an IabHelper2 error code)
 * and a message. Only OK is a success.
 */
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
        // Every code except OK counts as a failure, and isFailure is always the exact opposite of
        // this.
        return mResponse == BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
