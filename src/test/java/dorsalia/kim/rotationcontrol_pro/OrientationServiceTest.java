/*
 * Robolectric tests of OrientationService as the system would run it: started with the intent
 * SettingsActivity builds, then checked through the overlay window that holds the orientation and
 * the notification that carries the mode buttons. The notification's RemoteViews are inflated and
 * clicked as the status bar would, and the main looper is idled so the service handles each click
 * before the checks. Screen size and rotation are changed through qualifiers and the display
 * shadow to drive row splitting and the current-rotation lock. Each test's service is destroyed
 * afterwards.
 */
package dorsalia.kim.rotationcontrol_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;

import dorsalia.kim.rotationcontrol_pro.util.AppPrefs;

/**
 * The 360 by 640 dp portrait screen sets how many buttons fit in one notification row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class OrientationServiceTest {
    static final String P = "dorsalia.kim.rotationcontrol_pro.";
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<OrientationService> service;

    /** Starts the service the way the settings screen does, with the stored mode. */
    void start(String mode) {
        AppPrefs.setOrientationMode(mode);
        SettingsActivity.startOrientationService(app);
        // Builds the service with the very intent the screen sent, so the action carries the
        // stored mode.
        service = Robolectric.buildService(OrientationService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @After
    public void stop() {
        // Tests that destroy the service themselves set the field to null so it is not destroyed
        // twice.
        if (service != null) service.destroy();
    }

    List<View> overlays() {
        return SettingsActivityTest.overlays(app);
    }

    Notification notification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    View shown() {
        return shown(app, notification());
    }

    /** The notification's buttons as the status bar draws them. */
    static View shown(Context app, Notification notification) {
        // apply inflates the notification's layout into a throwaway parent, giving views that can
        // be searched and clicked.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    static int count(View shown, int rowId) {
        ViewGroup row = shown.findViewById(rowId);
        // A row the layout leaves out counts as zero buttons.
        return row == null ? 0 : row.getChildCount();
    }

    boolean isIcon(ImageView view, int drawable) {
        // Drawables loaded from the same resource share a ConstantState, so equal states mean the
        // same icon.
        return view.getDrawable().getConstantState() == app.getDrawable(drawable).getConstantState();
    }

    void click(View shown, int id) {
        shown.findViewById(id).performClick();
        // Idling runs what the click sent, so the service has handled it before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startHoldsModeAndShowsButtonsInDatabaseOrder() {
        start("portrait");
        assertEquals(1, overlays().size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, params.screenOrientation);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params.type);
        // The overlay holds the orientation through screenOrientation while taking no width.
        assertEquals(0, params.width);

        View shown = shown();
        assertEquals("[Portrait]", ((TextView) shown.findViewById(R.id.textView)).getText().toString());
        ViewGroup row = shown.findViewById(R.id.btn_container);
        // Buttons follow the seeded database order, and only the active mode gets its select icon.
        assertEquals(R.id.btnAuto, row.getChildAt(0).getId());
        assertEquals(R.id.btnPortrait, row.getChildAt(1).getId());
        assertTrue(isIcon((ImageView) shown.findViewById(R.id.btnPortrait), R.drawable.portrait_select_32));
        assertTrue(isIcon((ImageView) shown.findViewById(R.id.btnAuto), R.drawable.auto_deselect_32));
    }

    @Test
    public void buttonClicksApplyPauseAndResume() {
        start("auto");
        click(shown(), R.id.btnLandscape);
        // A button click both stores the mode and applies it.
        assertEquals("landscape", AppPrefs.getOrientationMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientationHeld());
        assertTrue(isIcon((ImageView) shown().findViewById(R.id.btnLandscape), R.drawable.landscape_select_32));

        click(shown(), R.id.btnLandscape);
        // Clicking the active mode's button again pauses: the overlay goes and the icon switches
        // to deselect.
        assertEquals(0, overlays().size());
        assertTrue(isIcon((ImageView) shown().findViewById(R.id.btnLandscape), R.drawable.landscape_deselect_32));

        click(shown(), R.id.btnLandscape);
        // A third click resumes with the same mode.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientationHeld());
        assertTrue(isIcon((ImageView) shown().findViewById(R.id.btnLandscape), R.drawable.landscape_select_32));
    }

    int orientationHeld() {
        // Fails the test unless exactly one overlay is held.
        assertEquals(1, overlays().size());
        return ((WindowManager.LayoutParams) overlays().get(0).getLayoutParams()).screenOrientation;
    }

    @Test
    public void currentFixedHoldsThePresentRotation() {
        start("auto");
        RuntimeEnvironment.setQualifiers("land");
        // With the configuration in landscape, the lock button holds landscape while the stored
        // mode becomes current_fixed.
        click(shown(), R.id.btnCurrentFixed);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientationHeld());
        assertEquals("current_fixed", AppPrefs.getOrientationMode());
        assertTrue(isIcon((ImageView) shown().findViewById(R.id.btnCurrentFixed), R.drawable.lock_select_32));

        // A tablet whose natural orientation is landscape: rotation 0 is landscape.
        click(shown(), R.id.btnAuto);
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_0);
        // Auto was clicked first, so this click locks afresh from the new screen.
        click(shown(), R.id.btnCurrentFixed);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientationHeld());
    }

    @Test
    public void failedButtonQueryStartsWithNoButtons() {
        dorsalia.kim.rotationcontrol_pro.database.RotationDatabase db =
                new dorsalia.kim.rotationcontrol_pro.database.RotationDatabase(app).open();
        // Dropping tab1 makes the button query fail on start.
        db.execSql("drop table tab1;");
        db.close();
        start("auto");
        // The service still starts and shows a notification, with an empty button row.
        assertEquals(0, count(shown(), R.id.btn_container));
    }

    @Test
    public void buttonsSplitIntoRowsByWidthAndRedrawOnConfigurationChange() {
        // With a vertical margin of 10, the portrait screen splits the buttons 8 and 3.
        AppPrefs.getPreferences().edit().putString(AppPrefs.PREF_VERTICAL_MARGIN_KEY, "10").apply();
        start("auto");
        assertEquals(8, count(shown(), R.id.btn_container));
        assertEquals(3, count(shown(), R.id.btn_container_second));

        // The configuration-changed broadcast makes the running service redraw for the new width,
        // here fitting all 11 buttons in one row.
        RuntimeEnvironment.setQualifiers("land");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, count(shown(), R.id.btn_container));
        assertEquals(0, count(shown(), R.id.btn_container_second));

        // A tablet whose natural orientation is landscape, at rotation 0.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp");
        // A 640 dp wide screen at rotation 0 also takes all 11 in one row.
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_0);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, count(shown(), R.id.btn_container));
    }

    @Test
    public void statusBarIconSettingSetsPriority() {
        start("auto");
        // With the status-bar icon setting off the notification uses PRIORITY_MIN, and with it on
        // PRIORITY_DEFAULT.
        assertEquals(Notification.PRIORITY_MIN, notification().priority);
        // A new service is started so it builds its notification with the changed setting.
        service.destroy();
        AppPrefs.getPreferences().edit().putBoolean(AppPrefs.PREF_STATUS_BAR_ICON_KEY, true).apply();
        start("auto");
        assertEquals(Notification.PRIORITY_DEFAULT, notification().priority);
    }

    @Test
    public void stopRemovesOverlayAndNotificationAndTellsSettings() {
        start("auto");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        service.destroy();
        // Cleared so the @After method does not destroy it again.
        service = null;
        assertEquals(0, overlays().size());
        assertEquals(0, shadowOf(nm).size());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the STOPPED action SettingsActivity listens for.
        assertEquals(P + "SettingActivity.STOPPED", sent.get(sent.size() - 1).getAction());
    }
}
