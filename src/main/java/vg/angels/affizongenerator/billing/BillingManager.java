/*
 * The constructor starts the connection at once; its setup callback asks for the premium SKU
 * details only when setup answered OK, but queries the purchases in every case. Purchase lists
 * from a query and from a purchase flow both pass through handlePurchases. That method turns a
 * failed or null answer into an empty list, starts acknowledging what is unacknowledged and then
 * tells the listener. A successful acknowledgement runs queryPurchases again, so the listener is
 * called a second time and sees the acknowledged state. premiumSkuDetails is filled asynchronously
 * and stays null until then, and destroy() ends the connection.
 */
package vg.angels.affizongenerator.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

import vg.angels.affizongenerator.BillingActivity;

/**
 * Connects the Play billing client for one activity. Once connected it keeps the response code,
 * fetches the details of the premium SKU and queries the purchases. Every query and every purchase
 * update reaches the {@link BillingUpdatesListener}, an empty list too. A purchase that is not yet
 * acknowledged is acknowledged, and the purchases are queried again after that.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /** Receives the purchases after each query and each purchase update. */
    public interface BillingUpdatesListener {
        void onPurchasesUpdated(List<Purchase> purchaseList);
    }

    /** Details of {@link BillingActivity#PREMIUM_SKU_ID}, null until the client has sent them. */
    public SkuDetails premiumSkuDetails;

    private final Activity mActivity;
    private final BillingUpdatesListener mUpdatesListener;
    private final BillingClient mBillingClient;
    /**
     * Starts as SERVICE_DISCONNECTED, so a caller that reads getBillingClientResponseCode before
     * setup has finished sees a not-ready code. The setup and disconnect callbacks overwrite it.
     */
    private int mBillingClientResponseCode = BillingResponseCode.SERVICE_DISCONNECTED;

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mBillingClientResponseCode = billingResult.getResponseCode();
                if (BillingResponseCode.OK == mBillingClientResponseCode) {
                    queryPremiumSkuDetails();
                }
                // Runs even when setup failed. A non-OK or null answer then becomes an empty list
                // in handlePurchases, so the listener always gets a first call after setup.
                queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
                mBillingClientResponseCode = BillingResponseCode.SERVICE_DISCONNECTED;
            }
        });
    }

    private void queryPremiumSkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(BillingActivity.PREMIUM_SKU_ID))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            // A failed query or a null list leaves premiumSkuDetails as it was. The loop keeps
            // only the entry whose SKU equals PREMIUM_SKU_ID, so other entries in the answer are
            // ignored.
            if ((BillingResponseCode.OK == billingResult.getResponseCode()) && (null != skuDetailsList)) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (BillingActivity.PREMIUM_SKU_ID.equals(skuDetails.getSku())) {
                        premiumSkuDetails = skuDetails;
                    }
                }
            }
        });
    }

    /** Starts the purchase flow of the given SKU; its result arrives in onPurchasesUpdated. */
    public void initiatePurchaseFlow(SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // The BillingResult that launchBillingFlow returns is dropped; the outcome, a cancel
        // included, arrives only through onPurchasesUpdated.
        mBillingClient.launchBillingFlow(mActivity, params);
    }

    /** Queries the purchases that the account owns and hands them to the listener. */
    public void queryPurchases() {
        // The client's queryPurchases returns its result directly, so the listener has already run
        // by the time this method returns.
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        handlePurchases(result.getResponseCode(), result.getPurchasesList());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled flow, for example, arrives with USER_CANCELED and a null list, which the
        // next method hands on as an empty list.
        handlePurchases(billingResult.getResponseCode(), purchases);
    }

    private void handlePurchases(int responseCode, List<Purchase> purchases) {
        // Example: USER_CANCELED with a null list becomes Collections.emptyList(), so the listener
        // is still called and sees no purchase.
        if ((BillingResponseCode.OK != responseCode) || (null == purchases)) {
            purchases = Collections.emptyList();
        }
        for (Purchase purchase : purchases) {
            if (!purchase.isAcknowledged()) {
                // The acknowledgement answers later, so the listener below is first told about the
                // purchase while it is still unacknowledged.
                acknowledge(purchase);
            }
        }
        mUpdatesListener.onPurchasesUpdated(purchases);
    }

    private void acknowledge(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        mBillingClient.acknowledgePurchase(params, billingResult -> {
            if (BillingResponseCode.OK == billingResult.getResponseCode()) {
                // Queries again on success, so the listener gets the list once more with
                // isAcknowledged now true. A failed acknowledgement starts no new query.
                queryPurchases();
            }
        });
    }

    /**
     * Holds the code of the last setup or disconnect callback. OK means the connection was set up
     * and has not dropped since.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /** Closes the connection; the client sends nothing more after this. */
    public void destroy() {
        mBillingClient.endConnection();
    }
}
