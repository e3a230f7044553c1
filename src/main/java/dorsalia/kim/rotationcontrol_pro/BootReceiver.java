/*
 * On a boot broadcast, starts the orientation service through SettingsActivity with the stored
 * mode, and only when the auto-start setting is on.
 */
package dorsalia.kim.rotationcontrol_pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dorsalia.kim.rotationcontrol_pro.util.AppPrefs;

/**
 * Registered for BOOT_COMPLETED: starts the service with the stored mode when auto start is on.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppPrefs.isAutoStart()) {
            SettingsActivity.startOrientationService(context);
        }
    }
}
