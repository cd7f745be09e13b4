/*
 * Main input screen for a tracking id and a shared or typed product URL, built on BillingActivity.
 * onResume checks Play services, sets up the toolbar, fills the URL field from an incoming share
 * (subject and text joined) and restores the last tracking id from this activity's preferences.
 * The generate button checks that the id is not blank and saves it, then checks that the URL text
 * contains a link of the expected form. Only then does it start ResultActivity with both values as
 * extras. The id is saved again on pause, stop and destroy, and the toolbar menu offers the
 * premium purchase, the about screen and a store search.
 */
package vg.angels.affizongenerator;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

public class MainActivity extends BillingActivity {

    /* tool bar */
    private Toolbar toolbar;

    /* ユーザー入力値 */
    private TextInputEditText url;
    /**
     * Holds the tracking id, stored under the key trackingId and reloaded on every resume.
     */
    private AutoCompleteTextView id;

    /* Id の値を SharedPreferences に保存、復元するために使用 */
    private SharedPreferences prefs;
    /**
     * One editor is kept for the activity's whole life and reused by every save, each of which
     * puts the same key and then applies or commits.
     */
    private SharedPreferences.Editor prefsEdit;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    /**
     * onCreate()メソッド
     *
     * @param savedInstanceState Activityの状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the layout and creates the BillingManager, so the views looked up
        // below exist once it returns.
        super.onCreate(savedInstanceState);

        /* Google Play Service (GPS) が有効か確認 */
        checkPlayServices();

        /* (アプリ起動後) ユーザー入力を受け取る View の定義 */
        id  = findViewById(R.id.trackingId);
        url = findViewById(R.id.urlText);

        /* 生成ボタンと toolbar の取得 */
        Button button = findViewById(R.id.generate_button);
        toolbar = findViewById(R.id.toolbar);

        /* プレファレンスセットアップ処理 */
        prefs = getPreferences(MODE_PRIVATE);
        prefsEdit = prefs.edit();

        /* ボタン押下イベントに設定 */
        if(null != button) {
            button.setOnClickListener(v -> {

                String id_str = "";
                // If the id field or its layout is missing, the id check is skipped, and an empty
                // string is both saved and passed on.
                if ((null != id) && (null != findViewById(R.id.trackingId_layout))) {
                    TextInputLayout idLayout = findViewById(R.id.trackingId_layout);
                    /* id の入力状態チェック */
                    if (id.getText().toString().trim().isEmpty()) {
                        // A blank or spaces-only id shows the error, focuses the field and opens
                        // the keyboard, then returns before anything is saved or started.
                        idLayout.setErrorEnabled(true);
                        idLayout.setError(getString(R.string.trackingId_not_input_error));
                        id.requestFocus();

                        /* IME を開く */
                        InputMethodManager imm =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(id, 0);
                        }

                        /* 入力エラー時は次画面へ進まない */
                        return;
                    } else {
                        idLayout.setErrorEnabled(false);
                        idLayout.setError(null);

                        /* trim()を使うためには、String で囲む */
                        id_str = id.getText().toString().trim();
                    }
                }

                /* 変数idの入力された内容をSharedPreferencesに保存 */
                /* 変数idのプレファレンスに値を保存(trim()を使うためには、String型である) */
                prefsEdit.putString("trackingId", id_str);
                // Saved before the URL is checked, so a valid id is kept even when the URL check
                // then fails.
                prefsEdit.apply();

                String url_str = "";
                // If the URL field or its layout is missing, url_str stays empty and
                // ResultActivity is started without a link.
                if (null != url) {
                    TextInputLayout urlLayout = findViewById(R.id.urlText_layout);
                    if (null != urlLayout) {
                        /* URL の入力状態チェック */
                        if ((null == url.getText())
                                || (url.getText().toString().trim().isEmpty())) {
                            urlLayout.setErrorEnabled(true);
                            urlLayout.setError(getString(R.string.urlText_not_input_error));
                            url.requestFocus();

                            /* IME を開く */
                            InputMethodManager imm =
                                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.showSoftInput(url, 0);
                            }

                            /* 入力エラー時は次画面へ進まない */
                            return;
                        } else {
                            /* URL のフォーマットチェック */
                            boolean generateFlag = Pattern.compile(".*\\bhttps?://(www\\.)?amazon\\.[.a-z]{2,}/[\\S]*.*")
                                    .matcher(url.getText().toString()).find();
                            if (generateFlag) {
                                // On a match the error is cleared and the whole trimmed field,
                                // including any words around the link, becomes url_str.
                                urlLayout.setErrorEnabled(false);
                                urlLayout.setError(null);
                                /* trim()を使うためには、String で囲む */
                                url_str = url.getText().toString().trim();

                                // The keyboard is hidden only on success, through the window token
                                // of whichever view has focus; if none has focus, nothing is
                                // hidden.
                                InputMethodManager imm =
                                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    View currentFocusView = getCurrentFocus();
                                    if (currentFocusView != null) {
                                        IBinder windowToken = currentFocusView.getWindowToken();
                                        imm.hideSoftInputFromWindow(windowToken, 0);
                                    }
                                }
                            } else {
                                // Unlike the two blank-input cases, this error does not open the
                                // keyboard.
                                urlLayout.setErrorEnabled(true);
                                urlLayout.setError(getString(R.string.urlText_has_no_amazon_link));
                                url.requestFocus();

                                /* 入力エラー時は次画面へ進まない */
                                return;
                            }
                        }
                    }
                }

                /* 項目を Intent に詰めて、次画面を呼び出し */
                Intent intent = new Intent(this, ResultActivity.class);
                // Both values go out as extras under the keys trackingId and urlText; each is
                // trimmed, and non-empty whenever its views were present.
                intent.putExtra("trackingId", id_str);
                intent.putExtra("urlText", url_str);
                startActivity(intent);
            });
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent ) {
        super.onNewIntent(newIntent);
        // Replacing the stored intent lets onResume, which reads getIntent, see a share that
        // arrives while this activity already exists.
        setIntent(newIntent);
    }

    /**
     * アプリケーション再開時の処理
     */
    @Override
    protected void onResume() {
        super.onResume();

        /* Google Play Service が有効か確認 */
        checkPlayServices();

        /* View とのバインド（コンテンツ設定） */
        setContent();

        /* 共有 Intent からテキストを取得 */
        /* getText()を取得するだけなので、戻り値の String 型を使う必要はない */
        ShareCompat.IntentReader compatReader = ShareCompat.IntentReader.from(MainActivity.this);
        // The reader takes the share text from the current intent; it is null when there is none.
        CharSequence shareUrlText = compatReader.getText();

        /* 件名があればテキストの前に付ける */
        if ((compatReader.getSubject() != null)
                && (!compatReader.getSubject().trim().isEmpty())) {
            if (shareUrlText == null || shareUrlText.toString().trim().isEmpty()) {
                shareUrlText = compatReader.getSubject().trim();
            } else {
                shareUrlText = compatReader.getSubject().trim() + " " + shareUrlText;
            }
        }
        // Fallback that reads the extras directly, reached only for ACTION_SEND when neither the
        // reader's text nor a non-blank subject produced anything above.
        if (getIntent().getAction() != null &&
                getIntent().getAction().equals(Intent.ACTION_SEND) && shareUrlText == null) {
            if (getIntent().getStringExtra(Intent.EXTRA_SUBJECT) != null) {
                shareUrlText = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
                if (getIntent().getStringExtra(Intent.EXTRA_TEXT) != null) {
                    shareUrlText = shareUrlText + " " + getIntent().getStringExtra(Intent.EXTRA_TEXT);
                }
            } else {
                if (getIntent().getStringExtra(Intent.EXTRA_TEXT) != null) {
                    shareUrlText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                }
            }
        }
        /* 共有テキストがある場合のみ、URL 欄に表示 */
        if (shareUrlText != null) {
            // The share is taken in once: later resumes keep what the user has typed since.
            url.setText(shareUrlText.toString().trim());
            // An empty Intent carries no action or extras, so the next resume finds no share text
            // here.
            setIntent(new Intent());
        }

        /* Tracking IDの復帰
         * プレファレンスに保存された以前の値を入力して復帰 */
        String id_pref_str = prefs.getString("trackingId", "");
        // A missing or empty saved id leaves the field as it is.
        if ((id_pref_str != null) && (!TextUtils.isEmpty(id_pref_str))) {
            /* trim()を利用するためには、String 型への変換が必要 */
            id.setText(id_pref_str.trim());
        }
    }

    /**
     * コンテンツ設定メソッド
     * - toolbar とメニューの設定
     */
    @Override
    protected void setContent() {
        /* toolbar 配置 */
        setSupportActionBar(toolbar);
        // Runs on every resume and after every purchase update from BillingActivity, so the logo,
        // the menu inflation and the click listener are applied each time.
        toolbar.setLogo(R.drawable.ic_toolbar);

        /* toolbar set menus */
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(item -> {
            if(item.getItemId() == R.id.action_buy_premium) {
                // Starts the purchase with the premium SKU details that the BillingManager holds.
                getBillingManager().initiatePurchaseFlow(getBillingManager().premiumSkuDetails);
            } else if(item.getItemId() == R.id.action_about) {
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                aboutIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(aboutIntent);
            } else if(item.getItemId() == R.id.action_more_apps) {
                try {
                    Intent marketIntent = new Intent(
                            Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:sample+studio&c=apps"));
                    // Pinned to the Play Store app; if no activity handles it, startActivity
                    // throws ActivityNotFoundException and the same search opens as a web page
                    // instead.
                    marketIntent.setPackage("com.android.vending");
                    startActivity(marketIntent);
                } catch ( ActivityNotFoundException e ) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/search?q=pub:sample+studio&c=apps")));
                }
            }
            // Every item, handled or not, is reported as not consumed.
            return false;
        });
    }

    /**
     * Google Play Service が利用可能か確認するメソッド
     */
    private void checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        if(null != googleApiAvailability) {
            // Checked from both onCreate and every onResume.
            final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(MainActivity.this);
            if(resultCode != ConnectionResult.SUCCESS) {
                // A resolvable error shows the Play services dialog with request code 0 and keeps
                // the screen open; any other failure shows a toast and finishes the activity.
                if(googleApiAvailability.isUserResolvableError(resultCode)) {
                    googleApiAvailability.getErrorDialog(MainActivity.this,
                            resultCode, 0).show();
                } else {
                    Toast.makeText(MainActivity.this, R.string.play_service_not_available,
                            Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } else {
            Toast.makeText(MainActivity.this, R.string.play_service_not_available,
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     *  アプリケーションが中断時
     */
    @Override
    protected void onPause() {
        /* 変数idのプレファレンスに値を保存(trim()を使うためには、String型である必要がある) */
        prefsEdit.putString("trackingId", id.getText().toString().trim()); //Saving Tracking ID
        // apply writes in the background; onStop and onDestroy save the same value again, each
        // time replacing whatever the button saved.
        prefsEdit.apply();
        super.onPause();
    }

    @Override
    protected void onStop() {
        /* 変数idのプレファレンスに値を保存(trim()を使うためには、String型である必要がある) */
        prefsEdit.putString("trackingId", id.getText().toString().trim()); //Saving Tracking ID
        prefsEdit.apply();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        /* 変数idのプレファレンスに値を保存(trim()を使うためには、String型である必要がある) */
        prefsEdit.putString("trackingId", id.getText().toString().trim()); //Saving Tracking ID
        // commit writes synchronously, so the id is stored before destruction continues.
        prefsEdit.commit();
        super.onDestroy();
    }

    /**
     * key押下時の処理セット
     *
     * @param keyCode
     * @param event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        /** key監視 */
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen explicitly. Every other key goes on to default handling.
            MainActivity.this.finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Toolbarに対して、MenuをInflate(実装)する。
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The flag reflects the billing updates seen so far; when it is true, the buy item is
        // removed and the toolbar subtitle shows the premium name.
        if(isPremiumPurchased()) {
            menu.removeItem(R.id.action_buy_premium);
            toolbar.setSubtitle(getString(R.string.app_name_premium));
        }
        return true;
    }
}
