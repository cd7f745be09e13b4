/*
 * Robolectric tests of the main screen, driven the way a user would drive it. The app is launched
 * through its launcher intent or a share intent, text is typed into fields, and buttons and
 * toolbar items are clicked. The main looper is idled after each step so that posted work and
 * billing answers run. ResultActivityTest and ShortLinkTest reuse the static helpers here. Billing
 * answers come from the BillingClient under stubs, whose static OWNED_PURCHASES list is emptied
 * after every test so that a purchase added by one test cannot reach the next.
 */
package vg.angels.affizongenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application, shared by the helpers here and by the other test classes that
     * import it statically.
     */
    static final Context context = RuntimeEnvironment.getApplication();

    /** Starts the activity that the manifest resolves the intent to, as the launcher would. */
    static <T extends Activity> ActivityController<T> launch(Intent intent) throws ClassNotFoundException {
        // Resolving through the package manager goes by the manifest's intent filters, so a test
        // fails if a filter it relies on is gone. info is null when nothing matches, and the next
        // line then throws NullPointerException.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        @SuppressWarnings("unchecked")
        Class<T> activityClass = (Class<T>) Class.forName(info.activityInfo.name);
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully on
        // screen before idle() runs what it posted.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller;
    }

    static ActivityController<MainActivity> launchAppController() throws ClassNotFoundException {
        // The launch intent is the MAIN/LAUNCHER one from the manifest. The cast to MainActivity
        // is unchecked, so another launcher activity would fail with ClassCastException only where
        // a MainActivity is used.
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    static MainActivity launchApp() throws ClassNotFoundException {
        return launchAppController().get();
    }

    /** Runs what the main looper holds, frames included. */
    static void idle() {
        // Moves the paused main looper's clock forward by 100 ms and runs what falls due, so posts
        // delayed by up to 100 ms also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Sets the text directly, with no key events or input method involved; TextWatchers on the
     * field still fire.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Intent share(String subject, String text) {
        // setPackage keeps the intent inside this app, so resolveActivity in launch finds the
        // app's own share target.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(context.getPackageName())
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
    }

    static void clickMenu(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Asserting first turns a missing item into a clear failure, because
        // performIdentifierAction would only return false.
        assertNotNull(toolbar.getMenu().findItem(itemId));
        toolbar.getMenu().performIdentifierAction(itemId, 0);
    }

    @After
    public void sellNothing() {
        // OWNED_PURCHASES is static and outlives each test's activity, so it is cleared after
        // every test.
        BillingClient.OWNED_PURCHASES.clear();
    }

    @Test
    public void launcherStartsMainScreenBehindPlayServicesDialog() throws Exception {
        MainActivity main = launchApp();

        assertNotNull(main.findViewById(R.id.trackingId));
        assertNotNull(main.findViewById(R.id.urlText));
        assertNotNull(main.findViewById(R.id.generate_button));
        // There is no genuine Play services here (answer 9), so the code shows its dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog does not finish the activity; it sits on top of a live main screen.
        assertFalse(main.isFinishing());
    }

    @Test
    public void generateOpensResultWithTaggedLink() throws Exception {
        MainActivity main = launchApp();
        type(main, R.id.trackingId, "mytag-21");
        // Example: the existing tag=old-21 must become tag=mytag-21, and the words around the link
        // must stay as they are.
        type(main, R.id.urlText, "Look https://www.amazon.com/dp/B000123?tag=old-21 now");

        main.findViewById(R.id.generate_button).performClick();

        // Generating only starts ResultActivity with extras. The rewritten link is built there, so
        // the test starts that activity itself from the captured intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("mytag-21", started.getStringExtra("trackingId"));
        Activity result = Robolectric.buildActivity(ResultActivity.class, started).setup().get();
        idle();
        assertEquals("Look https://www.amazon.com/dp/B000123?tag=mytag-21 now", shown(result, R.id.resultText));
    }

    @Test
    public void generateShowsFieldErrorsAndStays() throws Exception {
        MainActivity main = launchApp();
        TextInputLayout idLayout = main.findViewById(R.id.trackingId_layout);
        TextInputLayout urlLayout = main.findViewById(R.id.urlText_layout);
        View generate = main.findViewById(R.id.generate_button);

        // The three passes show one error at a time, in the order of the checks: missing tracking
        // ID, then blank text (two spaces count as empty), then text with no Amazon link.
        type(main, R.id.urlText, "https://www.amazon.de/dp/B1");
        generate.performClick();
        assertEquals(main.getString(R.string.trackingId_not_input_error), idLayout.getError().toString());

        type(main, R.id.trackingId, "me-21");
        type(main, R.id.urlText, "  ");
        generate.performClick();
        // Once the tracking ID is valid, the next click clears its earlier error.
        assertNull(idLayout.getError());
        assertEquals(main.getString(R.string.urlText_not_input_error), urlLayout.getError().toString());

        type(main, R.id.urlText, "see https://www.example.com/dp/B1");
        generate.performClick();
        assertEquals(main.getString(R.string.urlText_has_no_amazon_link), urlLayout.getError().toString());

        // None of the three clicks started an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void trackingIdIsRememberedForNextLaunch() throws Exception {
        ActivityController<MainActivity> controller = launchAppController();
        // The spaces around the ID are trimmed, and the value is saved by the time the activity
        // has been stopped and destroyed, so the next launch shows saved-21.
        type(controller.get(), R.id.trackingId, " saved-21 ");
        controller.pause().stop().destroy();

        assertEquals("saved-21", shown(launchApp(), R.id.trackingId));
    }

    @Test
    public void sharedTextFillsUrlFieldAndLaterShareReplacesIt() throws Exception {
        ActivityController<MainActivity> controller = launch(share("A book", "https://amzn.to/x"));
        // The subject and the text are joined with one space into the URL field.
        assertEquals("A book https://amzn.to/x", shown(controller.get(), R.id.urlText));

        // As for a singleTask activity on top: paused, handed the new intent, resumed.
        controller.pause().newIntent(share(null, "https://www.amazon.com/dp/B2")).resume();
        idle();

        // With a null subject only the text is used, and it replaces the earlier content instead
        // of being appended to it.
        assertEquals("https://www.amazon.com/dp/B2", shown(controller.get(), R.id.urlText));
    }

    @Test
    public void menuBuysAboutAndMoreApps() throws Exception {
        MainActivity main = launchApp();

        // The buy item opens the billing sheet titled with the SKU. Dismissing it reports
        // USER_CANCELED, so premium stays off.
        clickMenu(main, R.id.action_buy_premium);
        idle();
        AlertDialog purchaseSheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(BillingActivity.PREMIUM_SKU_ID, shadowOf(purchaseSheet).getTitle().toString());
        purchaseSheet.dismiss();
        idle();
        assertFalse(main.isPremiumPurchased());

        clickMenu(main, R.id.action_about);
        Activity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The expected text is BuildConfig.VERSION_NAME formatted by the about_version string.
        assertEquals("Version 1.2.1", shown(about, R.id.version));

        // No store app: the web store opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installActivity("org.browser", "Browser", Intent.ACTION_VIEW, "https");
        clickMenu(main, R.id.action_more_apps);
        assertEquals("https", shadowOf(main).getNextStartedActivity().getData().getScheme());

        installActivity("com.android.vending", "Store", Intent.ACTION_VIEW, "market");
        clickMenu(main, R.id.action_more_apps);
        assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());
    }

    static void installActivity(String packageName, String name, String action, String scheme)
            throws IntentFilter.MalformedMimeTypeException {
        // The class name is packageName.name, which the share sheet later shows as the item's
        // label.
        ComponentName component = new ComponentName(packageName, packageName + "." + name);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A null scheme registers a target for text/plain data, which the share tests need,
        // instead of a handler for a URL scheme.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        } else {
            filter.addDataType("text/plain");
        }
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void premiumPurchaseIsAcknowledgedAndRemovesBannerAndBuyItem() throws Exception {
        ActivityController<MainActivity> controller = launchAppController();
        MainActivity main = controller.get();
        RelativeLayout topPanel = main.findViewById(R.id.topPanel);
        AdView banner = main.findViewById(R.id.adView);
        // Before buying, the banner sits in topPanel, aligned to its bottom.
        assertEquals(topPanel, banner.getParent());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banner.getLayoutParams())
                .getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        // productId premium with acknowledged false, so BillingManager has to acknowledge it. The
        // signature string is empty.
        Purchase purchase = new Purchase(
                "{\"productId\":\"premium\",\"purchaseToken\":\"token-1\",\"acknowledged\":false}", "");
        BillingClient.OWNED_PURCHASES.add(purchase);
        // The test relies on the resume to query purchases again and pick up the purchase just
        // added.
        controller.pause().resume();
        idle();

        // The acknowledgement sets the flag on this same Purchase object. The query after it tells
        // the activity, which removes the banner view and the buy item and sets the premium
        // subtitle.
        assertTrue(purchase.isAcknowledged());
        assertTrue(main.isPremiumPurchased());
        assertNull(main.findViewById(R.id.adView));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertNull(toolbar.getMenu().findItem(R.id.action_buy_premium));
        assertEquals(main.getString(R.string.app_name_premium), toolbar.getSubtitle().toString());
    }

    @Test
    public void backClosesMainAndAboutScreens() throws Exception {
        MainActivity main = launchApp();
        // Volume and the other keys are left to the system.
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(main.isFinishing());
        // The main screen finishes on the DOWN event alone. The about screen gets DOWN and then
        // UP, because the platform's default back handling finishes on UP.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());

        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        about.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(about.isFinishing());
    }
}
