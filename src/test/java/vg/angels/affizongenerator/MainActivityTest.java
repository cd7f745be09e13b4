package vg.angels.affizongenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the activity that the manifest resolves the intent to, as the launcher would. */
    static Activity launch(Intent intent) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> activityClass =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Activity launchApp() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    @Test
    public void launcherStartsMainScreen() throws Exception {
        Activity main = launchApp();

        assertEquals(MainActivity.class, main.getClass());
        assertNotNull(main.findViewById(R.id.trackingId));
        assertNotNull(main.findViewById(R.id.urlText));
        assertNotNull(main.findViewById(R.id.generate_button));
    }

    @Test
    public void generateOpensResultWithTaggedLink() throws Exception {
        Activity main = launchApp();
        ((TextView) main.findViewById(R.id.trackingId)).setText("mytag-21");
        ((TextView) main.findViewById(R.id.urlText)).setText(
                "Look https://www.amazon.com/dp/B000123?tag=old-21 now");

        main.findViewById(R.id.generate_button).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("mytag-21", started.getStringExtra("trackingId"));
        Activity result = Robolectric.buildActivity(ResultActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Look https://www.amazon.com/dp/B000123?tag=mytag-21 now",
                ((TextView) result.findViewById(R.id.resultText)).getText().toString());
    }
}
