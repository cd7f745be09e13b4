/* STAND-IN for the Play billing library's class of that name: see BillingClient. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String mSku;
    private final String mPurchaseToken;
    boolean acknowledged;

    /** Reads productId, purchaseToken and acknowledged from the purchase's JSON. */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // The signature is ignored and a missing productId or purchaseToken throws JSONException
        // here, whereas the library keeps the signature and reads those fields leniently.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mSku = json.getString("productId");
        mPurchaseToken = json.getString("purchaseToken");
        acknowledged = json.optBoolean("acknowledged");
    }

    public String getSku() {
        return mSku;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static class PurchasesResult {
        private final BillingResult mBillingResult;
        private final List<Purchase> mPurchaseList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchaseList) {
            mBillingResult = billingResult;
            mPurchaseList = purchaseList;
        }

        public int getResponseCode() {
            return mBillingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }
    }
}
