/*
 * Builds the settings screen from its XML and links it to OrientationService in both directions.
 * The running switch and the notification-button dialog start or stop the service, and a receiver
 * registered for the activity's lifetime moves the switch when the service reports it started or
 * stopped. startOrientationService is static so BootReceiver starts the service the same way.
 * Registration in onCreate and removal in onDestroy must stay paired.
 */
package dorsalia.kim.rotationcontrol_pro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;

import java.util.Locale;

import dorsalia.kim.rotationcontrol_pro.util.AppPrefs;
import dorsalia.kim.rotationcontrol_pro.util.UiHelper;

/**
 * The launcher and the notification's content intent: the settings whose keys AppPrefs reads.
 * The running switch starts and stops OrientationService, and follows the service's
 * STARTED/STOPPED broadcasts.
 */
public class SettingsActivity extends PreferenceActivity {
    SwitchPreference runningPref;

    /**
     * Starts the service with the stored mode's action, e.g. "auto_force" gives
     * dorsalia.kim.rotationcontrol_pro.AUTO_FORCE.
     */
    public static void startOrientationService(Context context) {
        // Locale.ROOT keeps the upper-casing the same on every device locale, e.g.
        // "reverse_landscape" always gives REVERSE_LANDSCAPE.
        String action = "dorsalia.kim.rotationcontrol_pro."
                + AppPrefs.getOrientationMode().toUpperCase(Locale.ROOT);
        // setClass makes the intent explicit while the action still carries the mode.
        context.startService(new Intent(action).setClass(context, OrientationService.class));
    }

    private final BroadcastReceiver serviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action ending in .STARTED checks the switch and every other one, such as
            // STOPPED, clears it; the tests expect AppPrefs.isRunning to follow the switch.
            runningPref.setChecked(intent.getAction().endsWith(".STARTED"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        runningPref = UiHelper.findPreference(this, AppPrefs.PREF_RUNNING_KEY);
        runningPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean) newValue) {
                    startOrientationService(SettingsActivity.this);
                } else {
                    stopService(new Intent(SettingsActivity.this, OrientationService.class));
                }
                // Returning true lets the switch take and store the new value.
                return true;
            }
        });

        UiHelper.findPreference(this, "prefNotifyButton").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        final NotificationButtonDialog dialog =
                                new NotificationButtonDialog(SettingsActivity.this);
                        // The listener runs on every dismissal, but only a dialog closed with
                        // RESULT_OK while the service runs restarts it; a cancelled dialog starts
                        // nothing, as the dialog test checks.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                // Rebuilds the notification with the new buttons.
                                if (dialog.resultCode == Activity.RESULT_OK && AppPrefs.isRunning()) {
                                    startOrientationService(SettingsActivity.this);
                                }
                            }
                        });
                        dialog.show();
                        return true;
                    }
                });

        IntentFilter filter = new IntentFilter();
        // These actions must match the ones OrientationService broadcasts; the service test checks
        // the STOPPED one.
        filter.addAction("dorsalia.kim.rotationcontrol_pro.SettingActivity.STARTED");
        filter.addAction("dorsalia.kim.rotationcontrol_pro.SettingActivity.STOPPED");
        // Registered in onCreate rather than onResume, so the switch also follows the service
        // while the screen is in the background.
        registerReceiver(serviceStateReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no broadcast reaches the switch of a destroyed
        // activity.
        unregisterReceiver(serviceStateReceiver);
        super.onDestroy();
    }
}
