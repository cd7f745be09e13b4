/* STAND-IN for the Play billing library's class of that name: see BillingClient. */
package com.android.billingclient.api;

public final class BillingResult {
    private final int mResponseCode;

    /**
     * Holds only a response code, whereas the library's BillingResult also carries a debug
     * message.
     */
    BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
