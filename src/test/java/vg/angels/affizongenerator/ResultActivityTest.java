/*
 * Robolectric tests of the result screen, each one started directly with the trackingId and
 * urlText extras that MainActivity sends. They check how the first Amazon link is rebuilt with the
 * tag and how the two radio groups change the shown text. They also check that the choices are
 * remembered across screens and that share, copy, back and up work. MainActivityTest supplies the
 * context, looper idling, the shown-text reader and installActivity, which adds fake share
 * targets.
 */
package vg.angels.affizongenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vg.angels.affizongenerator.MainActivityTest.context;
import static vg.angels.affizongenerator.MainActivityTest.idle;
import static vg.angels.affizongenerator.MainActivityTest.installActivity;
import static vg.angels.affizongenerator.MainActivityTest.shown;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /**
     * The link that result() should produce: tag=me-21 is appended after the existing th=1. TEXT
     * is the whole text around that link.
     */
    static final String LINK = "https://www.amazon.com/dp/B01?th=1&tag=me-21";
    static final String TEXT = "Buy it: " + LINK + " today";

    static ActivityController<ResultActivity> resultController(String trackingId, String urlText) {
        Intent intent = new Intent(context, ResultActivity.class)
                .putExtra("trackingId", trackingId).putExtra("urlText", urlText);
        ActivityController<ResultActivity> controller =
                Robolectric.buildActivity(ResultActivity.class, intent).setup();
        idle();
        return controller;
    }

    static ResultActivity result(String trackingId, String urlText) {
        return resultController(trackingId, urlText).get();
    }

    static ResultActivity result() {
        return result("me-21", "Buy it: https://www.amazon.com/dp/B01?th=1 today");
    }

    static void check(ResultActivity activity, int radioId) {
        // Clicking checks the button and fires the group's listener; idle() then runs any work
        // that the listener posted.
        activity.findViewById(radioId).performClick();
        idle();
    }

    @Test
    public void firstAmazonLinkIsRebuiltWithTrackingTag() {
        // Trace: t=old becomes t=me-21, and th=1 and psc=1 keep their order. tag, linkId and the
        // utm_ parameters are dropped, and a new tag=me-21 goes last, before #reviews. The second
        // link keeps tag=other-20, so only the first Amazon link is rewritten.
        ResultActivity activity = result("me-21", "A https://www.amazon.co.jp/gp/B1?t=old&th=1&tag=old-22"
                + "&linkId=9&utm_source=s&utm_medium=m&utm_campaign=c&utm_name=n&psc=1#reviews"
                + " B https://amazon.com/dp/B2?tag=other-20");

        assertEquals("A https://www.amazon.co.jp/gp/B1?t=me-21&th=1&psc=1&tag=me-21#reviews"
                + " B https://amazon.com/dp/B2?tag=other-20", shown(activity, R.id.resultText));
    }

    @Test
    public void textWithoutAmazonLinkToastsAndCloses() {
        // example.com with a /dp/ path does not count as an Amazon link, so the screen shows a
        // toast and closes.
        ResultActivity activity = result("me-21", "nothing https://example.com/dp/B1");

        assertEquals(activity.getString(R.string.urlText_has_no_amazon_link), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void textOptionIsAppliedAndRemembered() {
        ResultActivity activity = result();
        assertEquals(TEXT, shown(activity, R.id.resultText));

        // urlOnly leaves only the rebuilt link.
        check(activity, R.id.radio_urlOnly);
        assertEquals(LINK, shown(activity, R.id.resultText));

        // A new screen starts on urlOnly, so the choice is stored beyond the activity; the
        // short-or-full group still starts on fullLink.
        ResultActivity next = result();
        assertEquals(R.id.radio_urlOnly,
                ((RadioGroup) next.findViewById(R.id.radioGroup_textIncludes)).getCheckedRadioButtonId());
        assertEquals(R.id.radio_fullLink,
                ((RadioGroup) next.findViewById(R.id.radioGroup_shortOrFull)).getCheckedRadioButtonId());
        assertEquals(LINK, shown(next, R.id.resultText));

        // Switching back brings the whole text again.
        check(next, R.id.radio_withText);
        assertEquals(TEXT, shown(next, R.id.resultText));
    }

    @Test
    public void shortLinkWithoutPremiumOffersPurchaseAndKeepsFullLink() {
        ResultActivity activity = result();

        // Without premium the short choice is not kept: the group goes back to fullLink and an
        // offer dialog appears.
        check(activity, R.id.radio_shortLink);

        assertEquals(R.id.radio_fullLink,
                ((RadioGroup) activity.findViewById(R.id.radioGroup_shortOrFull)).getCheckedRadioButtonId());
        androidx.appcompat.app.AlertDialog offer = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the offer opens the billing sheet. Closing it reports a cancel, so premium
        // stays off and the full-link text remains.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog purchaseSheet = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(purchaseSheet.isShowing());
        purchaseSheet.dismiss();
        idle();
        assertFalse(activity.isPremiumPurchased());
        assertEquals(TEXT, shown(activity, R.id.resultText));
    }

    @Test
    public void shareListsOtherAppsAndSendsShownText() throws Exception {
        ResultActivity activity = result();
        activity.findViewById(R.id.share_button).performClick();
        // With no app that accepts text/plain ACTION_SEND, share only shows the no_apps_message
        // toast.
        assertEquals(activity.getString(R.string.no_apps_message), ShadowToast.getTextOfLatestToast());

        // Two fake targets, so the sheet is expected to list two items.
        installActivity("org.mail", "Compose", Intent.ACTION_SEND, null);
        installActivity("org.chat", "Send", Intent.ACTION_SEND, null);
        activity.findViewById(R.id.share_button).performClick();
        idle();

        ItemListDialogFragment sheet =
                (ItemListDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        RecyclerView list = sheet.getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView item = (TextView) list.findViewHolderForAdapterPosition(1).itemView;
        // Clicking position 1 sends to that app: the intent names its component and carries the
        // shown text as EXTRA_TEXT.
        item.performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The item shows the app's label, here its activity's name.
        assertEquals(item.getText().toString(), sent.getComponent().getClassName());
        assertEquals(TEXT, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareSheetComesBackAfterProcessDeath() throws Exception {
        installActivity("org.mail", "Compose", Intent.ACTION_SEND, null);
        ActivityController<ResultActivity> controller = resultController("me-21", TEXT);
        controller.get().findViewById(R.id.share_button).performClick();
        idle();
        Bundle state = new Bundle();
        // The saved bundle holds the fragment manager's state, including the open sheet.
        controller.saveInstanceState(state);
        // The process dies with the sheet open: its static fields are gone, and the system
        // restores the sheet without newInstance().
        for (String name : new String[] {"intents", "packageManager"}) {
            // Both fields are private and static, so reflection with setAccessible is needed to
            // null them.
            Field field = ItemListDialogFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }

        // The same intent and the saved bundle rebuild the activity, and the fragment manager
        // re-creates the sheet from the bundle. The click below shows that the sheet still sends
        // the text with those static fields cleared.
        ResultActivity restored = Robolectric.buildActivity(ResultActivity.class, controller.get().getIntent())
                .setup(state).get();
        idle();

        ItemListDialogFragment sheet =
                (ItemListDialogFragment) restored.getSupportFragmentManager().findFragmentByTag("dialog");
        RecyclerView list = sheet.getView().findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(TEXT, shadowOf(restored).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void copyPutsShownTextOnClipboard() {
        ResultActivity activity = result();
        // Copy takes whatever is shown, so with urlOnly the clipboard gets LINK alone.
        check(activity, R.id.radio_urlOnly);

        activity.findViewById(R.id.copy_button).performClick();

        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAndUpCloseResultScreen() {
        ResultActivity activity = result();
        // Here too, back finishes the screen on the DOWN event alone.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        ResultActivity other = result();
        // android.R.id.home is the toolbar's up item; clickMenuItem returns true when the activity
        // handled it.
        assertTrue(shadowOf(other).clickMenuItem(android.R.id.home));
        assertTrue(other.isFinishing());
    }
}
