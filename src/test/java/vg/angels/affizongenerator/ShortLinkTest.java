/*
 * Tests the premium short link against a local HTTPS BitlyStandIn server. Premium is bought before
 * each test and cleared after it. Volley answers arrive on the main looper, so await() keeps
 * idling it until the shown text or the toast changes. Three paths are covered: a successful
 * shortening, an offline network where no request is sent, and a service that cannot be reached.
 */
package vg.angels.affizongenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vg.angels.affizongenerator.MainActivityTest.context;
import static vg.angels.affizongenerator.MainActivityTest.idle;
import static vg.angels.affizongenerator.MainActivityTest.shown;
import static vg.angels.affizongenerator.ResultActivityTest.LINK;
import static vg.angels.affizongenerator.ResultActivityTest.check;
import static vg.angels.affizongenerator.ResultActivityTest.result;

import android.net.ConnectivityManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import shortener.BitlyStandIn;

/**
 * The premium short link, shortened by the Bitly stand-in that api-ssl.bitly.com points at here. Both
 * ends use the JDK's TLS: with Conscrypt put first among the providers, the JDK's TLS fails to set up.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShortLinkTest {

    @Before
    public void buyPremium() throws Exception {
        // acknowledged is true, so BillingManager does not acknowledge the purchase, and the
        // activity sees premium once its first purchase query answers.
        BillingClient.OWNED_PURCHASES.add(new Purchase(
                "{\"productId\":\"premium\",\"purchaseToken\":\"token-1\",\"acknowledged\":true}", ""));
    }

    @After
    public void sellNothing() {
        BillingClient.OWNED_PURCHASES.clear();
    }

    /** Runs the main looper, where Volley answers, until the condition holds or 20 s have passed. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Sleeping 20 ms between checks gives the server and network threads time to work. The
        // assert fails the test once 20 s have passed. A condition that already holds returns at
        // once, without idling.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    @Test
    public void shortLinkReplacesFullLinkInTextAndUrlOnly() throws Exception {
        ResultActivity activity = result();
        assertTrue(activity.isPremiumPurchased());

        // The server listens on port 443 with the keystore under target/bitly. It runs only during
        // the check and is stopped in finally, even after a timeout.
        HttpsServer bitly = BitlyStandIn.start(443, "target/bitly/server.p12", "changeit");
        try {
            check(activity, R.id.radio_shortLink);
            await(() -> shown(activity, R.id.resultText).contains("https://bit.ly/"));
        } finally {
            bitly.stop(0);
        }
        String shortText = shown(activity, R.id.resultText);
        // Only the link is replaced, so "Buy it: " and " today" remain. The path has 7 word
        // characters or hyphens.
        assertTrue(shortText, shortText.matches("Buy it: https://bit\\.ly/[\\w-]{7} today"));

        check(activity, R.id.radio_urlOnly);
        // split(" ")[2] is the third word, the short link, so urlOnly shows the short link alone.
        assertEquals(shortText.split(" ")[2], shown(activity, R.id.resultText));

        check(activity, R.id.radio_fullLink);
        // fullLink goes back to the rebuilt long link.
        assertEquals(LINK, shown(activity, R.id.resultText));
    }

    @Test
    public void offlineFallsBackToFullLinkWithoutRequest() {
        ResultActivity activity = result();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Null capabilities on the active network make the app treat it as offline.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);

        check(activity, R.id.radio_shortLink);

        assertEquals(activity.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());
        assertEquals(ResultActivityTest.TEXT, shown(activity, R.id.resultText));
        // The progress dialog comes with the request: none was shown, so nothing was sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachableServiceEndsInErrorAndFullLink() throws Exception {
        ResultActivity activity = result();

        // No server is started here, so the request fails and the test waits for the
        // url_shorten_error toast.
        check(activity, R.id.radio_shortLink);
        await(() -> activity.getString(R.string.url_shorten_error).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(ResultActivityTest.TEXT, shown(activity, R.id.resultText));
        // The progress dialog was shown for the request and is closed after the error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
