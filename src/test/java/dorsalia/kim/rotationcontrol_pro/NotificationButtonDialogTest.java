/*
 * Robolectric tests for the notification-button dialog opened from the settings screen: listing
 * and toggling modes, drag reordering, saving or discarding with OK and Cancel, and upgrading old
 * button databases. touch and tap build real MotionEvents aimed at the centre of a child view, so
 * the list's own touch handling, including DragSortListView in reorder mode, runs as on a device.
 * Results are read back through AppPrefs.getActiveActions and, for a running service, through the
 * notification it shows.
 */
package dorsalia.kim.rotationcontrol_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorsalia.kim.rotationcontrol_pro.util.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class NotificationButtonDialogTest {
    static final String P = "dorsalia.kim.rotationcontrol_pro.";
    /**
     * The seeded order of getModeEntries, which getActiveActions returns while no mode is hidden.
     */
    static final List<String> SEEDED = Arrays.asList(P + "AUTO", P + "PORTRAIT", P + "LANDSCAPE",
            P + "REVERSE_PORTRAIT", P + "REVERSE_LANDSCAPE", P + "SENSOR_PORTRAIT",
            P + "SENSOR_LANDSCAPE", P + "USER_PORTRAIT", P + "USER_LANDSCAPE", P + "AUTO_FORCE",
            P + "CURRENT_FIXED");
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh resumed settings screen for each test, giving open a prefNotifyButton row to tap.
     */
    final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    NotificationButtonDialog open() {
        SettingsActivityTest.tap(activity, "prefNotifyButton");
        return (NotificationButtonDialog) ShadowDialog.getLatestDialog();
    }

    static void touch(View view, int action, View at) {
        int[] where = new int[2];
        at.getLocationInWindow(where);
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        long now = SystemClock.uptimeMillis();
        // Coordinates are relative to view: with the list at y 100 in the window and a
        // 72-pixel-high child at y 172, the event lands at 72 + 36 = 108, the child's centre.
        MotionEvent event = MotionEvent.obtain(now, now, action, where[0] - origin[0] + at.getWidth() / 2f,
                where[1] - origin[1] + at.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger's tap on a view inside the list: down, then up a moment later. */
    static void tap(ListView list, View at) {
        touch(list, MotionEvent.ACTION_DOWN, at);
        // A short pause keeps it a tap, and the long idle after the up lets the click the list
        // posts run before anything is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        touch(list, MotionEvent.ACTION_UP, at);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** The row as the adapter draws it now. */
    static View row(ListView list, int position) {
        // Built fresh from the adapter, so a check reflects the adapter's data and not a stale
        // on-screen child.
        return list.getAdapter().getView(position, null, list);
    }

    static boolean shown(ListView list, int position) {
        return ((CheckBox) row(list, position).findViewById(R.id.chk)).isChecked();
    }

    @Test
    public void listsEveryModeAndTapsToggleIt() {
        NotificationButtonDialog dialog = open();
        ListView list = dialog.findViewById(R.id.listView);
        // All eleven seeded modes are listed, each shown at first.
        assertEquals(11, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("Auto", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("Follows the system's auto-rotate setting.",
                ((TextView) first.findViewById(R.id.desc)).getText().toString());
        assertTrue(shown(list, 0));

        // Both the check box and the row's text toggle the same mode.
        tap(list, first.findViewById(R.id.chk));
        assertFalse(shown(list, 0));
        tap(list, list.getChildAt(0).findViewById(R.id.title));
        assertTrue(shown(list, 0));
    }

    @Test
    public void dragReordersAndOkSavesOrderAndShownFlagsForTheNotification() {
        // The service must be running for OK to restart it.
        SettingsActivityTest.tap(activity, AppPrefs.PREF_RUNNING_KEY);
        ServiceController<OrientationService> service = SettingsActivityTest.runStartedService(app);
        NotificationButtonDialog dialog = open();
        ListView list = dialog.findViewById(R.id.listView);
        tap(list, list.getChildAt(1));  // hides PORTRAIT and checks its row
        Button order = dialog.findViewById(R.id.btnChangeOrder);
        order.performClick();
        // The button switches the list into drag mode and reads Done until pressed again.
        assertEquals("Done", order.getText().toString());

        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0));
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(2));
        // Dragging row 0 to row 2 leaves PORTRAIT, LANDSCAPE, AUTO, and moveItem(0, 2) moves the
        // checked PORTRAIT row from 1 to 0.
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(2));
        assertEquals("Auto", ((TextView) row(list, 2).findViewById(R.id.title)).getText().toString());
        assertEquals(0, list.getCheckedItemPosition());

        dialog.findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> expected = new ArrayList<String>(SEEDED);
        expected.remove(P + "PORTRAIT");
        // The hidden PORTRAIT drops out and AUTO moves behind LANDSCAPE: LANDSCAPE, AUTO,
        // REVERSE_PORTRAIT and so on.
        expected.add(1, expected.remove(0));
        assertEquals(expected, AppPrefs.getActiveActions());

        // The screen restarts the running service, whose notification follows the new buttons.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The rebuilt row follows the saved order, Landscape then Auto.
        View shownNotification = OrientationServiceTest.shown(app,
                shadowOf(service.get()).getLastForegroundNotification());
        ViewGroup row = shownNotification.findViewById(R.id.btn_container);
        assertEquals(R.id.btnLandscape, row.getChildAt(0).getId());
        assertEquals(R.id.btnAuto, row.getChildAt(1).getId());
        service.destroy();
    }

    @Test
    public void cancelWritesNothing() {
        NotificationButtonDialog dialog = open();
        ListView list = dialog.findViewById(R.id.listView);
        // A toggle made before Cancel must reach neither the stored order nor a service restart.
        tap(list, list.getChildAt(0));
        dialog.findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SEEDED, AppPrefs.getActiveActions());
        assertNull(shadowOf(app).getNextStartedService());
    }

    SQLiteDatabase oldDatabase(int version, int rows) {
        // Writes rotation.db with the given schema version before the app opens it.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("rotation.db"), null);
        db.execSQL("create table tab1 (_id integer primary key autoincrement, _action text not null, _show int, _order int default 0)");
        for (int i = 0; i < rows; i++) {
            // Every row is hidden and ordered backwards as rows - i, so any kept row would show up
            // as a difference from SEEDED.
            db.execSQL("insert into tab1(_action, _show, _order) values(?, '0', ?)", new Object[]{SEEDED.get(i), rows - i});
        }
        db.setVersion(version);
        return db;
    }

    @Test
    public void version7IsReseededAndVersion8GainsCurrentFixed() {
        // openOrCreateDatabase needs the databases directory to exist.
        app.getDatabasePath("rotation.db").getParentFile().mkdirs();
        oldDatabase(7, 3).close();
        // A version 7 database is replaced by a fresh seed with every mode shown.
        assertEquals(SEEDED, AppPrefs.getActiveActions());

        app.deleteDatabase("rotation.db");
        oldDatabase(8, 10).close();
        // A version 8 database keeps its ten hidden rows and gains CURRENT_FIXED, shown, as the
        // only active action.
        assertEquals(Arrays.asList(P + "CURRENT_FIXED"), AppPrefs.getActiveActions());
    }
}
