/*
 * Holds the fixed list of orientation actions and builds two views of it: getModeEntries gives the
 * seeding rows in array order, and buildModeInfoMap gives the localized title and description for
 * each action key. Both key an action as PREFIX plus its name, the same string SettingsActivity
 * builds from a stored mode. The three arrays are read at one shared index, so they must keep the
 * same length and order.
 */
package dorsalia.kim.rotationcontrol_pro;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The orientation actions that OrientationService knows, in their first order. RotationDatabase
 * seeds a new database from getModeEntries; NotificationButtonDialog shows buildModeInfoMap.
 */
public class OrientationModes {
    /**
     * Joined to each action name, e.g. giving dorsalia.kim.rotationcontrol_pro.AUTO_FORCE, the
     * intent action SettingsActivity starts OrientationService with.
     */
    private static final String PREFIX = "dorsalia.kim.rotationcontrol_pro.";
    // CURRENT_FIXED comes last, at index 10, as the version-8 upgrade adds it.
    private static final String[] ACTIONS = {
            "AUTO", "PORTRAIT", "LANDSCAPE", "REVERSE_PORTRAIT", "REVERSE_LANDSCAPE",
            "SENSOR_PORTRAIT", "SENSOR_LANDSCAPE", "USER_PORTRAIT", "USER_LANDSCAPE",
            "AUTO_FORCE", "CURRENT_FIXED"};
    /**
     * TITLES and DESCRIPTIONS are read at the same index as ACTIONS; an entry missing from either
     * would throw in buildModeInfoMap.
     */
    private static final int[] TITLES = {
            R.string.auto, R.string.portrait, R.string.landscape, R.string.reverse_portrait,
            R.string.reverse_landscape, R.string.sensor_portrait, R.string.sensor_landscape,
            R.string.user_portrait, R.string.user_landscape, R.string.auto_force,
            R.string.current_fixed};
    private static final int[] DESCRIPTIONS = {
            R.string.auto_desc, R.string.portrait_desc, R.string.landscape_desc,
            R.string.reverse_portrait_desc, R.string.reverse_landscape_desc,
            R.string.sensor_portrait_desc, R.string.sensor_landscape_desc,
            R.string.user_portrait_desc, R.string.user_landscape_desc, R.string.auto_force_desc,
            R.string.current_fixed_desc};

    public static class ModeEntry {
        public String key;
        public boolean available;
        public int index;
    }

    public static class ModeInfo {
        public String title;
        public String description;
    }

    public static ArrayList<ModeEntry> getModeEntries() {
        ArrayList<ModeEntry> list = new ArrayList<ModeEntry>();
        for (int i = 0; i < ACTIONS.length; i++) {
            ModeEntry entry = new ModeEntry();
            entry.key = PREFIX + ACTIONS[i];
            // Every seeded mode starts shown, and index is its first place, 0 for AUTO through 10
            // for CURRENT_FIXED.
            entry.available = true;
            entry.index = i;
            list.add(entry);
        }
        return list;
    }

    public static Map<String, ModeInfo> buildModeInfoMap(Context context) {
        // A HashMap keeps no order; callers take the order from the entries or the database and
        // use this map only to look up text.
        Map<String, ModeInfo> map = new HashMap<String, ModeInfo>();
        for (int i = 0; i < ACTIONS.length; i++) {
            ModeInfo info = new ModeInfo();
            info.title = context.getString(TITLES[i]);
            info.description = context.getString(DESCRIPTIONS[i]);
            map.put(PREFIX + ACTIONS[i], info);
        }
        return map;
    }
}
