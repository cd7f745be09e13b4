/*
 * Formats the about_version string with BuildConfig.VERSION_NAME and puts the result into the
 * version view of the activity_about layout.
 */
package vg.angels.affizongenerator;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version. Opened from the main screen's menu.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView version = findViewById(R.id.version);
        version.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
    }
}
