/*
 * Stand-in for Facebook Audience Network (not rebuilt here): a load error with its code.
 */
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError(1001);

    private final int mErrorCode;

    private AdError(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
