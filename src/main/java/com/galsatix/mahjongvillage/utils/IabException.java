/*
 * Carries a billing failure as an exception that also holds an IabResult with the same response
 * code and message.
 */
package com.galsatix.mahjongvillage.utils;

/**
 * A failed billing operation, carrying its IabResult.
 */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(int response, String message) {
        this(response, message, null);
    }

    public IabException(int response, String message, Exception cause) {
        super(message, cause);
        mResult = new IabResult(response, message);
    }

    public IabResult getResult() {
        return mResult;
    }
}
