/*
 * Boots the app's launcher activity under Robolectric and prints its title, then one line per
 * preference with a value chosen by preference type. The launcher must be a PreferenceActivity, or
 * the cast throws ClassCastException.
 */
package dorsalia.kim.rotationcontrol_pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the manifest's launcher activity in Robolectric and prints what the screen
 * shows, each preference's title and its value. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        PreferenceActivity activity =
                (PreferenceActivity) Robolectric.buildActivity(cls, intent).setup().get();

        System.out.println("== " + activity.getTitle() + " ==");
        PreferenceScreen screen = activity.getPreferenceScreen();
        // Only direct children are visited, so a category prints its own line but not the
        // preferences inside it.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            Object value = p.getSummary();
            // The summary is the fallback; these type checks replace it, so a checkbox prints "on"
            // or "off" instead of its summary.
            if (p instanceof TwoStatePreference) value = ((TwoStatePreference) p).isChecked() ? "on" : "off";
            if (p instanceof ListPreference) value = ((ListPreference) p).getValue();
            if (p instanceof EditTextPreference) value = ((EditTextPreference) p).getText();
            // A null value prints as nothing after the colon, e.g. "Title: ".
            System.out.println(p.getTitle() + ": " + (value == null ? "" : value));
        }
    }
}
