/*
 * Robolectric tests of the settings screen driven through its preference list: the running switch
 * starting and stopping OrientationService, the switch following the service, settings flowing
 * into AppPrefs, boot auto-start, and the UiHelper dialogs. tap, runStartedService and overlays
 * are static so the dialog and service tests share them. Robolectric only records started
 * services, so runStartedService builds the service from the recorded intent, and a stop is
 * completed by destroying the controller.
 */
package dorsalia.kim.rotationcontrol_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import dorsalia.kim.rotationcontrol_pro.util.AppPrefs;
import dorsalia.kim.rotationcontrol_pro.util.UiHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup creates, starts and resumes the activity, so its preference list is ready to tap.
     */
    final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    /** Taps the preference's row on the settings screen. */
    static void tap(SettingsActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches rows by preference key; an unknown key clicks nothing.
            if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                // A list item click is how PreferenceActivity hands a row's click to its
                // preference, which toggles a switch or opens a dialog.
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        // Idling runs what the click posted, such as a service start or a broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service the way the system would for the intent the screen started it with. */
    static ServiceController<OrientationService> runStartedService(Application app) {
        // Takes the intent off the started-services queue, so the next call sees the following
        // start.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<OrientationService> service =
                Robolectric.buildService(OrientationService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The overlay windows on screen, leaving out the activities' own windows. */
    static List<View> overlays(Context app) {
        List<View> overlays = new ArrayList<View>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Only TYPE_SYSTEM_ALERT windows count, which leaves out the activity's window and the
            // dialogs'.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) overlays.add(view);
        }
        return overlays;
    }

    int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void runningSwitchStartsAndStopsTheService() {
        SwitchPreference running = UiHelper.findPreference(activity, AppPrefs.PREF_RUNNING_KEY);
        tap(activity, AppPrefs.PREF_RUNNING_KEY);
        // With no mode stored yet, the service starts with AUTO.
        assertEquals("dorsalia.kim.rotationcontrol_pro.AUTO", shadowOf(app).peekNextStartedService().getAction());
        ServiceController<OrientationService> service = runStartedService(app);
        assertEquals(1, overlays(app).size());
        assertEquals(1, notifications());
        // The tap leaves the switch checked while the service runs.
        assertTrue(running.isChecked());

        tap(activity, AppPrefs.PREF_RUNNING_KEY);
        assertEquals(OrientationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop, so the test destroys the service to complete it.
        service.destroy();
        assertEquals(0, overlays(app).size());
        assertEquals(0, notifications());
        assertFalse(AppPrefs.isRunning());
    }

    @Test
    public void switchFollowsTheServiceStoppingItself() {
        tap(activity, AppPrefs.PREF_RUNNING_KEY);
        assertTrue(AppPrefs.isRunning());
        // A service stopping on its own sends STOPPED, which unchecks the switch through the
        // screen's receiver.
        runStartedService(app).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((SwitchPreference) UiHelper.findPreference(activity, AppPrefs.PREF_RUNNING_KEY)).isChecked());
        assertFalse(AppPrefs.isRunning());
    }

    @Test
    public void settingsChangedOnScreenAreWhatAppPrefsReads() {
        tap(activity, AppPrefs.PREF_BUTTON_SIZE_KEY);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // The third entry of the button-size list stores Large.
        sizes.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Large", AppPrefs.getButtonSize());

        tap(activity, AppPrefs.PREF_VERTICAL_MARGIN_KEY);
        EditTextPreference margin = UiHelper.findPreference(activity, AppPrefs.PREF_VERTICAL_MARGIN_KEY);
        // The text is entered before OK, since the dialog saves the field's text.
        margin.getEditText().setText("15");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, AppPrefs.getVerticalMargin());
        // The horizontal margin stays at its default of 0 when only the vertical one is set.
        assertEquals(0, AppPrefs.getHorizonMargin());
    }

    @Test
    public void bootStartsTheServiceOnlyWithAutoStartOn() {
        // Auto-start is off by default, so a boot starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        AppPrefs.getPreferences().edit().putBoolean(AppPrefs.PREF_AUTO_START_KEY, true).apply();
        AppPrefs.setOrientationMode("reverse_landscape");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The stored mode decides the boot start's action.
        assertEquals("dorsalia.kim.rotationcontrol_pro.REVERSE_LANDSCAPE",
                shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void alertAndConfirmShowTitleAndHtmlMessage() {
        UiHelper.showAlertHtml(activity, "Title", "line one\n<b>two</b>");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Title", ((TextView) alert.findViewById(R.id.title)).getText().toString());
        // The HTML tag is dropped from the text while the newline stays.
        assertEquals("line one\ntwo", ((TextView) alert.findViewById(R.id.message)).getText().toString());

        final boolean[] answered = new boolean[1];
        UiHelper.showConfirmHtml(activity, "Sure?", "really", "yes", "no",
                new Runnable() { public void run() { answered[0] = true; } }, null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sure?", ((TextView) confirm.findViewById(R.id.title)).getText().toString());
        // The confirm dialog shows its positive label in capitals.
        assertEquals("YES", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button runs the given Runnable.
        assertTrue(answered[0]);
    }
}
