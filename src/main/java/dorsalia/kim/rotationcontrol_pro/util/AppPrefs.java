/*
 * Gives static access to app settings held in a multi-process preference store, reached through
 * the application context, plus a database read of the shown orientation actions. Each getter
 * reads the store fresh and falls back to a fixed default. Each setter writes a single key through
 * its own editor. Margins are stored as strings and parsed to int on read.
 */
package dorsalia.kim.rotationcontrol_pro.util;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import dorsalia.kim.rotationcontrol_pro.MultiprocessPreferences;
import dorsalia.kim.rotationcontrol_pro.RotationControlApp;
import dorsalia.kim.rotationcontrol_pro.database.DbContract;
import dorsalia.kim.rotationcontrol_pro.database.RotationDatabase;

public class AppPrefs {
    //--------------------------------------------------
    public static final String PREF_RUNNING_KEY = "prefRunning";
    /**
     * These keys are shared by the setters and getters below. The running, auto-start, button
     * size, vertical margin and status bar icon keys are only read in this class.
     */
    public static final String PREF_ORIENTATION_MODE_KEY = "prefOrientationMode";
    public static final String PREF_AUTO_START_KEY = "prefAutoStart";
    public static final String PREF_BUTTON_SIZE_KEY = "prefButtonSize";
    public static final String PREF_VERTICAL_MARGIN_KEY = "prefVerticalMargin";
    public static final String PREF_HORIZON_MARGIN_KEY = "prefHorizonMargin";
    public static final String PREF_STATUS_BAR_ICON_KEY = "prefStatusBarIcon";
    public static final String PREF_NOTIFY_DESCRIPTION = "prefNotifyDescription";

    public static MultiprocessPreferences.PreferenceStore getPreferences() {
        return MultiprocessPreferences.getPreferences(RotationControlApp.getAppContext());
    }

    //--------------------------------------------------

    //***** Setter *****
    public static void setOrientationMode(String prefMode)
    {
        // A new editor is opened per call, so separate setter calls are not batched together.
        MultiprocessPreferences.Editor editor = getPreferences().edit();
        editor.putString(PREF_ORIENTATION_MODE_KEY, prefMode);
        editor.apply();
    }
    public static void setNotifyDescription(boolean val)
    {
        MultiprocessPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(PREF_NOTIFY_DESCRIPTION, val);
        editor.apply();
    }
    public static void setHorizonMargin(String val) {
        MultiprocessPreferences.Editor editor = getPreferences().edit();
        editor.putString(PREF_HORIZON_MARGIN_KEY, val);
        editor.apply();
    }
    //***** Getter *****
    public static boolean isRunning(){
        return getPreferences().getBoolean(PREF_RUNNING_KEY, false);
    }
    public static String getOrientationMode() {
        // Returns "auto" when no mode has been stored.
        return getPreferences().getString(PREF_ORIENTATION_MODE_KEY, "auto");
    }
    public static boolean isAutoStart() {
        return getPreferences().getBoolean(PREF_AUTO_START_KEY, false);
    }
    public static String getButtonSize() {
        return getPreferences().getString(PREF_BUTTON_SIZE_KEY, "Normal");
    }
    public static int getVerticalMargin() {
        // The value is stored as a string, and an unset key gives "0", so 0. A non-numeric string
        // makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(getPreferences().getString(PREF_VERTICAL_MARGIN_KEY, "0"));
    }
    public static int getHorizonMargin() {
        return Integer.valueOf(getPreferences().getString(PREF_HORIZON_MARGIN_KEY, "0"));
    }
    public static boolean isStatusBarIcon() {
        return getPreferences().getBoolean(PREF_STATUS_BAR_ICON_KEY, false);
    }

    /**
     * Only fetches the store and discards it. The result is always true.
     */
    public static boolean initPrefs() {
        getPreferences();
        return true;
    }

    /**
     * Returns the _action keys whose _show is '1', in _order order, or an empty list if none are
     * shown or the query fails. Each call opens and closes its own database connection.
     */
    public static ArrayList<String> getActiveActions() {
        // For example, rows (A,'1',2), (B,'0',0) and (C,'1',1) yield [C, A].
        String sql = String.format("select %s from %s where %s='1' order by %s;",
                DbContract.RotationTable.COLUMN_ACTION_NAME,
                DbContract.RotationTable.TABLE_NAME,
                DbContract.RotationTable.COLUMN_SHOW_NAME,
                DbContract.RotationTable.COLUMN_ORDER_NAME);

        Context c = RotationControlApp.getAppContext();
        RotationDatabase db = new RotationDatabase(c);
        db.open();
        Cursor cursor = db.query(sql);

        ArrayList<String> results = new ArrayList<String>();
        while(cursor != null && cursor.moveToNext()) {
            // Column 0 is _action, the only selected column.
            results.add(cursor.getString(0));
        }
        if (cursor != null) cursor.close();
        db.close();

        return results;
    }
}
