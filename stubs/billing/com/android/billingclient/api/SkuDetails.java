/* STAND-IN for the Play billing library's class of that name: see BillingClient. */
package com.android.billingclient.api;

public class SkuDetails {
    private final String mSku;

    /**
     * Takes the SKU directly, whereas the library's SkuDetails parses its data from JSON.
     */
    SkuDetails(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
