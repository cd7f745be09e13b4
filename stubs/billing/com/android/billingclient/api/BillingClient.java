/*
 * STAND-IN for Google Play's billing client (com.android.billingclient:billing), which no served
 * version offers with Purchase.getSku(). It holds only the members that BillingManager and
 * BillingActivity call, and answers like a Play account that has bought nothing: no purchases, and
 * a purchase flow whose sheet can only be closed, which ends it as USER_CANCELED. Only a test's own
 * call (adding to OWNED_PURCHASES) gives it a purchase. Every answer comes later on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** What the stand-in's Play account owns: empty, unless a test adds a purchase. */
    public static final List<Purchase> OWNED_PURCHASES = new ArrayList<>();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private boolean mConnected;

    private BillingClient(PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored in this stub; the Play library uses it to bind to the Play Store's
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        /**
         * Does nothing in this stub, whereas the Play library's build() throws unless this was
         * called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    /** Runs an answer on the main thread later, while the connection is open. */
    private void answer(Runnable answer) {
        mMainHandler.post(() -> {
            if (mConnected) {
                answer.run();
            }
        });
    }

    public void startConnection(BillingClientStateListener listener) {
        mConnected = true;
        answer(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        mConnected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            skuDetailsList.add(new SkuDetails(sku));
        }
        answer(() -> listener.onSkuDetailsResponse(
                new BillingResult(BillingResponseCode.OK), skuDetailsList));
    }

    /**
     * The skuType is ignored, and the answer is always OK with a copy of OWNED_PURCHASES,
     * connected or not. In that case the Play library answers SERVICE_DISCONNECTED.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(
                new BillingResult(BillingResponseCode.OK), new ArrayList<>(OWNED_PURCHASES));
    }

    /** Shows the purchase sheet; closing it is the only way out, and buys nothing. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        new AlertDialog.Builder(activity)
                .setTitle(params.getSkuDetails().getSku())
                .setMessage("Google Play billing is not available here: nothing can be bought.")
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> answer(() -> mPurchasesUpdatedListener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED), null)))
                .show();
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener listener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : OWNED_PURCHASES) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledged = true;
                responseCode = BillingResponseCode.OK;
            }
        }
        BillingResult result = new BillingResult(responseCode);
        answer(() -> listener.onAcknowledgePurchaseResponse(result));
    }
}
