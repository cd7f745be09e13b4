/*
 * Ties in-app billing state to a bottom banner ad for the activities that extend it, which supply
 * the layout and a setContent hook. onCreate sets the layout and creates a BillingManager wired to
 * the shared UpdateListener. When the manager reports purchases, the listener sets the premium
 * flag if an acknowledged premium purchase is present, then calls adViewOrGone and setContent in
 * that order. adViewOrGone either removes the ad or creates and loads it inside the topPanel
 * RelativeLayout. onPause and onDestroy pause or destroy whatever view they find with the ad id.
 */
package vg.angels.affizongenerator;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.List;

import vg.angels.affizongenerator.billing.BillingManager;

public abstract class BillingActivity extends AppCompatActivity {
    /**
     * Set to true only by UpdateListener and read through isPremiumPurchased; no shown code sets
     * it back to false.
     */
    private boolean mIsPremium;
    private BillingManager mBillingManager;
    /**
     * Built with the activity instance, before onCreate runs, so getUpdateListener already returns
     * it when the BillingManager is created.
     */
    private final UpdateListener mUpdateListener = new UpdateListener();

    public static final String PREMIUM_SKU_ID = "premium";

    private static final String ADMOB_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * {@link BillingManager.BillingUpdatesListener} の実装。
     * 購入済みのプレミアムがあればフラグを立て、広告表示とコンテンツを更新する。
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            for (Purchase purchase : purchaseList) {
                // Only an acknowledged purchase whose SKU equals PREMIUM_SKU_ID counts; any other
                // purchase leaves the flag as it was, and the loop stops at the first match.
                if (purchase.isAcknowledged() && purchase.getSku().equals(PREMIUM_SKU_ID)) {
                    mIsPremium = true;
                    break;
                }
            }
            // Runs for every update, even one with no premium purchase, so a non-premium user gets
            // the banner created or resumed here; setContent follows so the subclass redraws with
            // the current flag.
            adViewOrGone();
            setContent();
        }
    }

    /* Activity生成時に一度だけ呼出 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        /* ----- 課金処理系 ----- */
        mBillingManager = new BillingManager(this, getUpdateListener());
    }

    /* ボタン、マウス、スクーリング等のイベント発生待機 */
    @Override
    protected void onResume() {
        super.onResume();
        /* 処理された購入の再クエリとユーザーインターフェイスの更新 */
        if ((null != mBillingManager)
                && (BillingClient.BillingResponseCode.OK == mBillingManager.getBillingClientResponseCode())) {
            // Skipped while the manager is absent or its last client response code is anything
            // other than OK.
            mBillingManager.queryPurchases();
        }
    }

    /**
     * 課金管理のインスタンスを返す。
     *
     * @return {@link BillingManager} instance
     */
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    /**
     * {@link UpdateListener} インスタンスを返す。
     *
     * @return {@link UpdateListener} instance
     */
    public UpdateListener getUpdateListener() {
        return mUpdateListener;
    }

    /**
     * AdView ID をレイアウトから取得し、広告の表示制御を行う。
     * isPremiumPurchased がtrueの場合は、広告の表示をしない。
     */
    public void adViewOrGone() {

        // The ad is looked up by id on each call, so this finds either a view declared in the
        // layout or one added by the else branch below.
        AdView adView = findViewById(R.id.adView);

        if(isPremiumPurchased()) {
            if (null != adView) {
                adView.removeAllViews();
                adView.destroy();

                adView.setVisibility(View.GONE);

                /* View Group から指定された View を削除する。 */
                RelativeLayout layout = findViewById(R.id.topPanel);
                // The subclass layout must contain a RelativeLayout with id topPanel; after
                // removal, later lookups by R.id.adView find nothing and onPause and onDestroy
                // skip the ad.
                layout.removeView(adView);
            }
        } else {
            if (null != adView) {
                // An ad already present is only resumed, so repeated calls never add a second
                // banner.
                adView.resume();
            } else {
                // Initialization AdMob Sdk
                MobileAds.initialize(this);
                adView = new AdView(this);

                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(ADMOB_UNIT_ID);
                // Giving the new view R.id.adView lets later calls, onPause and onDestroy find it.
                adView.setId(R.id.adView);

                /* アダプタビューレイアウトを定義 */
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                /* 下部中央に配置 */
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                // With MATCH_PARENT width and these two rules, the banner spans the bottom edge of
                // topPanel.
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

                /* 広告 View を topPanel のレイアウトに貼り付ける */
                RelativeLayout layout = findViewById(R.id.topPanel);
                layout.addView(adView, params);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
    }

    /**
     * プレミアムを購入したか確認操作
     *
     * @return true: アップグレードが購入済み。 false: 未購入。
     */
    public boolean isPremiumPurchased() {
        return mIsPremium;
    }

    /* アプリケーションが中断時 */
    @Override
    protected void onPause() {
        /* 広告表示を停止 */
        AdView adView = findViewById(R.id.adView);
        if (null != adView) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * レイアウトIDを返す
     *
     * @return レイアウトID
     */
    @LayoutRes
    protected abstract int getLayoutResId();

    /**
     * コンテンツ設定メソッド
     * - 購入情報の更新後に呼ばれる
     */
    protected abstract void setContent();


    /* Activity破棄時に一度だけ呼出*/
    @Override
    protected void onDestroy() {
        if (null != mBillingManager) {
            // Billing is torn down first, then the ad view, both before super.onDestroy.
            mBillingManager.destroy();
        }

        // Destroy the AdView
        AdView adView = findViewById(R.id.adView);

        /* 広告 View の子 View を削除して破棄する。 */
        if (null != adView) {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

}
