/*
 * Takes text shared into the screen, finds its first Amazon link, rebuilds that link with the
 * caller's tracking id as its tag, and shows it either inside the original text or alone. onCreate
 * builds generatedUrl and the shared matcher. setContent restores the two radio selections from
 * preferences, wires listeners that re-render resultText on each change, and sets up the share and
 * copy buttons. When premium is bought, choosing the short form posts the full link to the Bitly
 * v4 shorten endpoint through Volley, caches the answer in shortUrl, and falls back to the full
 * link after repeated failures. Selections are saved as checked button ids and flushed in
 * onDestroy.
 */
package vg.angels.affizongenerator;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BillingActivity for isPremiumPurchased and getBillingManager, which together gate the
 * short-link option.
 */
public class ResultActivity extends BillingActivity {

    /**
     * Sent as a Bearer token in the Authorization header of every shorten request built in
     * urlShorten.
     */
    private static final String BITLY_ACCESS_TOKEN = "YOUR_BITLY_ACCESS_TOKEN";
    /**
     * Caps the retries in urlShorten. The post-increment test lets counts 0, 1 and 2 retry, so
     * after the first failure at most three more requests go out before the full link is restored.
     */
    private static final int MAX_COUNT_RETRY_SHORTEN = 3;

    // The generated link with the tracking tag
    private String generatedUrl = "";
    // The shortened generated link
    private String shortUrl = "";
    /**
     * Counts failed shorten attempts. It is reset to 0 whenever the full link is chosen and before
     * a fresh shortening started from the short-link button.
     */
    private int countRetryShorten = 0;
    /**
     * Matcher over the original shared text. Each replaceFirst call resets it and swaps the first
     * Amazon link for the chosen URL, so the same matcher can re-render the with-text variant any
     * number of times.
     */
    private Matcher urlTextMatcher;

    private AutoLinkTextView resultText;
    private LinearLayout buttonShare;
    private LinearLayout buttonCopy;
    private RadioGroup radioGroupShortOrFull;
    private RadioGroup radioGroupTextIncludes;
    /**
     * Activity-private preferences holding the checked radio ids. The single editor below is
     * reused by every listener and committed synchronously in onDestroy.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEdit;
    private Context context;
    /**
     * Created anew for every shorten attempt, including retries, and dismissed first in both
     * Volley callbacks.
     */
    private ProgressDialog mProgressDialog;
    private Toolbar toolbar;
    /**
     * Created lazily on the first shortening and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_result;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        resultText = findViewById(R.id.resultText);
        radioGroupShortOrFull = findViewById(R.id.radioGroup_shortOrFull);
        radioGroupTextIncludes = findViewById(R.id.radioGroup_textIncludes);
        buttonShare = findViewById(R.id.share_button);
        buttonCopy = findViewById(R.id.copy_button);
        toolbar = findViewById(R.id.toolbar);

        prefs = getPreferences(MODE_PRIVATE);
        prefsEdit = prefs.edit();
        prefsEdit.apply();

        Intent intent = getIntent();
        // Both extras come from the launching screen: urlText is the text to scan and trackingId
        // becomes the tag value.
        String trackingId = intent.getStringExtra("trackingId");
        String urlText = intent.getStringExtra("urlText");

        // Search valid Link for tracking-tag
        Pattern urlPattern = Pattern.compile("\\b(https?://(www\\.)?amazon\\.[.a-z]{2,}/[\\S]*)");
        urlTextMatcher = urlPattern.matcher(urlText);

        if (resultText != null) {
            // Only the first match is used; any later links in the text stay as they are.
            if (urlTextMatcher.find()) {
                // remove trim, if there is a trim ;-)
                String link = urlTextMatcher.group(1).trim();
                Uri link_url = Uri.parse(link);
                // The link is rebuilt part by part rather than edited, so query parameters can be
                // filtered and re-added in their original order.
                Uri.Builder uri_builder = new Uri.Builder();
                uri_builder.scheme(link_url.getScheme());
                uri_builder.authority(link_url.getAuthority());
                uri_builder.path(link_url.getPath());
                // Each name appears once in this set, and getQueryParameter yields only its first
                // value, so a repeated key collapses to one entry.
                Set<String> queryParameters = link_url.getQueryParameterNames();
                if (queryParameters != null && queryParameters.size() > 0) {

                    for (String key: queryParameters) {
                        // A t parameter keeps its place but takes the tracking id, tag and the
                        // listed tracking keys are dropped, and everything else is copied. In the
                        // example, tag=old is dropped and ref=x is kept.
                        switch (key) {
                            case "t":
                                uri_builder.appendQueryParameter(key, trackingId);
                                break;
                            case "tag":
                            case "linkId":
                            case "utm_name":
                            case "utm_campaign":
                            case "utm_medium":
                            case "utm_source":
                            case "utm_content":
                            case "utm_reader":
                            case "utm_term":
                            case "utm_cid":
                                break;
                            default:
                                uri_builder.appendQueryParameter(key, link_url.getQueryParameter(key));
                        }
                    }
                }
                uri_builder.appendQueryParameter("tag", trackingId);
                String fragment = link_url.getFragment();
                // Only a fragment with visible characters is carried over.
                if (fragment != null && !fragment.trim().isEmpty()) {
                    uri_builder.fragment(link_url.getFragment());
                }
                generatedUrl = uri_builder.build().toString();
                // Only the first match in the original text is replaced, so the surrounding words
                // stay as they were.
                resultText.setText(urlTextMatcher.replaceFirst(generatedUrl));
            } else {
                // Without an Amazon link there is nothing to tag, so the screen closes right after
                // the message.
                Toast.makeText(this, R.string.urlText_has_no_amazon_link, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The toolbar becomes the action bar on each resume, and its home arrow is handled in
        // onOptionsItemSelected.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void setContent() {
        // Saved selections are checked before any listener exists, so these checks fire no
        // callback. The switches at the end then render resultText once for the restored state.
        if (radioGroupShortOrFull!= null && radioGroupTextIncludes != null) {
                // Selections from SharedPrefs with defaults
            radioGroupShortOrFull.check(prefs.getInt("radioGroupShortOrFull", R.id.radio_fullLink));
            radioGroupTextIncludes.check(prefs.getInt("radioGroupTextIncludes", R.id.radio_withText));

            // Set listeners for Radio-Buttons
            radioGroupShortOrFull.setOnCheckedChangeListener((radioGroup, id) -> {
                switch (id) {
                    case R.id.radio_fullLink:
                        if (radioGroupTextIncludes.getCheckedRadioButtonId() == R.id.radio_withText) {
                            resultText.setText(urlTextMatcher.replaceFirst(generatedUrl));
                        } else {
                            resultText.setText(generatedUrl);
                        }

                        prefsEdit.putInt("radioGroupShortOrFull", R.id.radio_fullLink);
                        prefsEdit.apply();

                        countRetryShorten = 0;
                        break;
                    case R.id.radio_shortLink:
                        if (!isPremiumPurchased()) {
                            radioGroupShortOrFull.check(R.id.radio_fullLink);
                            prefsEdit.putInt("radioGroupShortOrFull", R.id.radio_fullLink);
                            prefsEdit.apply();

                            // The dialog's only button starts the purchase flow for the premium
                            // SKU held by the base class's billing manager.
                            new AlertDialog.Builder(context)
                                    .setMessage(R.string.dialog_buy_premium)
                                    .setPositiveButton(R.string.dialog_close, (dialog, which) -> {
                                        getBillingManager()
                                                .initiatePurchaseFlow(getBillingManager().premiumSkuDetails);
                                    })
                                    .show();
                            // Returning here skips saving radio_shortLink; the nested check has
                            // already stored the full link.
                            return;
                        }

                        // An empty shortUrl means no Bitly answer yet, and the text is then set
                        // later by the response callback in urlShorten.
                        if (shortUrl.isEmpty()) {
                            countRetryShorten = 0;
                            urlShorten(generatedUrl);
                        } else {
                            if (radioGroupTextIncludes.getCheckedRadioButtonId() == R.id.radio_withText) {
                                resultText.setText(urlTextMatcher.replaceFirst(shortUrl));
                            } else {
                                resultText.setText(shortUrl);
                            }
                        }

                        prefsEdit.putInt("radioGroupShortOrFull", R.id.radio_shortLink);
                        prefsEdit.apply();
                        break;
                }
            });
            // Re-renders with whichever link form is selected. For the short form without a cached
            // shortUrl it starts shortening, and the callback reads this group to pick the output.
            radioGroupTextIncludes.setOnCheckedChangeListener((radioGroup, id) -> {
                switch (id) {
                    case R.id.radio_urlOnly:
                        if (radioGroupShortOrFull.getCheckedRadioButtonId() ==R.id.radio_fullLink) {
                            resultText.setText(generatedUrl);
                        } else {
                            if (shortUrl.isEmpty()) {
                                urlShorten(generatedUrl);
                            } else {
                                resultText.setText(shortUrl);
                            }
                        }
                        prefsEdit.putInt("radioGroupTextIncludes", R.id.radio_urlOnly);
                        prefsEdit.apply();
                        break;
                    case R.id.radio_withText:
                        if (radioGroupShortOrFull.getCheckedRadioButtonId() ==R.id.radio_fullLink) {
                            resultText.setText(urlTextMatcher.replaceFirst(generatedUrl));
                        } else {
                            if (shortUrl.isEmpty()) {
                                urlShorten(generatedUrl);
                            } else {
                                resultText.setText(urlTextMatcher.replaceFirst(shortUrl));
                            }
                        }
                        prefsEdit.putInt("radioGroupTextIncludes", R.id.radio_withText);
                        prefsEdit.apply();
                        break;
                }
            });

            // Apply the selections after Setting the Listeners
            switch (radioGroupShortOrFull.getCheckedRadioButtonId()) {
                case R.id.radio_fullLink:
                    if (radioGroupTextIncludes.getCheckedRadioButtonId() == R.id.radio_withText) {
                        resultText.setText(urlTextMatcher.replaceFirst(generatedUrl));
                    } else {
                        resultText.setText(generatedUrl);
                    }

                    prefsEdit.putInt("radioGroupShortOrFull", R.id.radio_fullLink);
                    prefsEdit.apply();

                    countRetryShorten = 0;
                    break;
                case R.id.radio_shortLink:
                    if (!isPremiumPurchased()) {
                        radioGroupShortOrFull.check(R.id.radio_fullLink);
                        break;
                    }

                    if (shortUrl.isEmpty()) {
                        countRetryShorten = 0;
                        urlShorten(generatedUrl);
                    } else {
                        if (radioGroupTextIncludes.getCheckedRadioButtonId() == R.id.radio_withText) {
                            resultText.setText(urlTextMatcher.replaceFirst(shortUrl));
                        } else {
                            resultText.setText(shortUrl);
                        }
                    }

                    prefsEdit.putInt("radioGroupShortOrFull", R.id.radio_shortLink);
                    prefsEdit.apply();
                    break;
                default:
                    radioGroupShortOrFull.check(R.id.radio_fullLink);
            }

            // now after loading Shared-Prefs, maybe defaults must overwrite illegal values
            switch (radioGroupTextIncludes.getCheckedRadioButtonId()) {
                case R.id.radio_urlOnly:
                case R.id.radio_withText:
                    break;
                default:
                    radioGroupTextIncludes.check(R.id.radio_withText);
            }
        }

        // Lists activities that accept plain-text ACTION_SEND and offers them in
        // ItemListDialogFragment. On Android 6.0 and later it uses MATCH_ALL so the query is not
        // filtered.
        buttonShare.setOnClickListener(view -> {
            try {
                //build the sharing intent
                Intent baseShareIntent = new Intent()
                        .setAction(Intent.ACTION_SEND).setType("text/plain");
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PackageManager.MATCH_ALL : 0;
                //get Package Manager and list of apps registered for the main intent of sharing
                PackageManager pm = getPackageManager();
                List<ResolveInfo> list = pm.queryIntentActivities(baseShareIntent, flags);

                //check, if any app supports sending texts
                if (list.size() < 1) {
                    Toast.makeText(context,
                            R.string.no_apps_message, Toast.LENGTH_SHORT).show();
                }
                //get all the other registered apps and add to adapter
                List<Intent> targeted = new ArrayList<>(list.size());
                for(ResolveInfo resInfo : list){
                    String packageName = resInfo.activityInfo.packageName;
                    //make sure the sharing app is not our own
                    if (!packageName.equals(getPackageName())) {
                        // Each target is explicit, naming package and activity, and carries the
                        // text shown at the moment of the click.
                        Intent target = new Intent();
                        target.setAction(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, resultText.getText().toString())
                                .setPackage(packageName)
                                .setClassName(packageName, resInfo.activityInfo.name);
                        targeted.add(target);
                    }
                }

                // This app's own activities are skipped, so this list can be empty even when the
                // query found matches.
                if (targeted.size() < 1) {
                    Toast.makeText(context,
                            R.string.no_apps_message, Toast.LENGTH_SHORT).show();
                } else {
                    //Display list of apps to share with
                    ItemListDialogFragment listDialogFragment
                            = ItemListDialogFragment.newInstance(pm, targeted);
                    listDialogFragment.show(getSupportFragmentManager(), "dialog");
                }
            } catch (Exception e) {
                // Any failure while building the list is only logged, and the click then has no
                // visible effect.
                e.printStackTrace();
            }
        });

        // Copies exactly what resultText shows, so the copy follows the current radio selections.
        // Nothing happens if the clipboard service is unavailable.
        buttonCopy.setOnClickListener(view -> {
            ClipboardManager clipboardManager =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null) {
                return;
            }
            ClipData clipData = ClipData.newPlainText(null, resultText.getText().toString());
            clipboardManager.setPrimaryClip(clipData);

            Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Requests a short link for url from Bitly and writes it to resultText according to the
     * text-includes choice. When offline it checks the full link, which lets the short-or-full
     * listener render the full text, and shows a message.
     */
    private void urlShorten(String url) {
        if (!isOnline(this)) {
            radioGroupShortOrFull.check(R.id.radio_fullLink);
            Toast.makeText(context, R.string.not_online, Toast.LENGTH_LONG).show();
            return;
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.progress_shortening));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.show();

        Uri.Builder uri_builder = new Uri.Builder();
        uri_builder.scheme("https");
        uri_builder.authority("api-ssl.bitly.com");
        uri_builder.path("/v4/shorten");
        String apiUrl = uri_builder.build().toString();

        Map<String, String> params = new HashMap<>();
        // The JSON body is {"long_url": url}, and the answer's link field holds the short URL.
        params.put("long_url", url);

        JsonObjectRequest shortenRequest = new JsonObjectRequest(Request.Method.POST, apiUrl,
                new JSONObject(params),
                response -> {
                    mProgressDialog.dismiss();
                    // A null response, a missing link field and a network error all take the same
                    // retry-then-fallback path. Each recursion builds a new dialog and request for
                    // the same url.
                    if (response == null) {
                        if (countRetryShorten++ < MAX_COUNT_RETRY_SHORTEN) {
                            urlShorten(url);
                        } else {
                            // Checking full fires the short-or-full listener, which renders the
                            // full link, saves that choice and resets countRetryShorten to 0.
                            radioGroupShortOrFull.check(R.id.radio_fullLink);
                            Toast.makeText(context, R.string.url_shorten_error, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    try {
                        // Cached in shortUrl, so later toggles reuse it without a new request.
                        shortUrl = response.getString("link");
                        if (radioGroupTextIncludes.getCheckedRadioButtonId() == R.id.radio_withText) {
                            resultText.setText(urlTextMatcher.replaceFirst(shortUrl));
                        } else {
                            resultText.setText(shortUrl);
                        }
                    } catch (JSONException e) {
                        if (countRetryShorten++ < MAX_COUNT_RETRY_SHORTEN) {
                            urlShorten(url);
                        } else {
                            radioGroupShortOrFull.check(R.id.radio_fullLink);
                            Toast.makeText(context, R.string.url_shorten_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                error -> {
                    // Runs only after Volley's own retries are used up, so each retry here can
                    // cover several HTTP attempts.
                    mProgressDialog.dismiss();
                    if (countRetryShorten++ < MAX_COUNT_RETRY_SHORTEN) {
                        urlShorten(url);
                    } else {
                        radioGroupShortOrFull.check(R.id.radio_fullLink);
                        Toast.makeText(context, R.string.url_shorten_error, Toast.LENGTH_SHORT).show();
                    }
                }

        ) {

            @Override
        public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + BITLY_ACCESS_TOKEN);
                headers.put("Content-Type","application/json");
            return headers;
        }
    };

        // Volley itself tries the request up to 5 more times, starting with a 15 second timeout,
        // before the error listener runs.
        shortenRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
            5,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // One queue serves every attempt of this screen and is stopped when the screen is destroyed.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        requestQueue.add(shortenRequest);
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // The queue exists only if a shortening was ever started.
        if (requestQueue != null) {
            requestQueue.stop();
        }

        //Execute synchronously
        prefsEdit.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes the screen, the same as Back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity. Every other key goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true whenever an active network reports capabilities. It does not test whether that
     * network actually reaches Bitly.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return nc != null;
    }
}
