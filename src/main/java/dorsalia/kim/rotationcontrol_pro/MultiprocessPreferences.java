/*
 * Gives every process of the app one path to the same preferences. PreferenceStore reads a key by
 * querying this provider, and Editor gathers values and writes them in a single update call. The
 * provider answers from the default SharedPreferences of the process it runs in, so every reader
 * and writer reaches that one copy. Values cross as text, except booleans put through Editor,
 * which are stored as booleans.
 */
package dorsalia.kim.rotationcontrol_pro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * The app's default SharedPreferences, the ones the settings screen writes, served to every
 * process of the app through this provider. A key is read at content://AUTHORITY/key, and an
 * Editor writes its values with one update.
 */
public class MultiprocessPreferences extends ContentProvider {
    private static final Uri BASE_URI =
            Uri.parse("content://dorsalia.kim.rotationcontrol_pro.preferences");

    public static PreferenceStore getPreferences(Context context) {
        return new PreferenceStore(context);
    }

    public static class PreferenceStore {
        private final Context context;

        PreferenceStore(Context context) {
            this.context = context;
        }

        public String getString(String key, String defValue) {
            // A key that is not set gives a cursor with no row, and a null cursor gives no value
            // either; both fall back to defValue.
            Cursor cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(BASE_URI, key), null, null, null, null);
            String value = defValue;
            if (cursor != null) {
                if (cursor.moveToFirst()) value = cursor.getString(0);
                cursor.close();
            }
            return value;
        }

        public boolean getBoolean(String key, boolean defValue) {
            // Parses the text form, so only a stored value whose text is "true" in any case reads
            // as true; an unset key reads as defValue through its own text.
            return Boolean.parseBoolean(getString(key, String.valueOf(defValue)));
        }

        public Editor edit() {
            return new Editor(context);
        }
    }

    public static class Editor {
        private final Context context;
        /**
         * Collects puts until apply; a later put of the same key replaces the earlier one.
         */
        private final ContentValues values = new ContentValues();

        Editor(Context context) {
            this.context = context;
        }

        public Editor putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        /**
         * The Boolean stays a Boolean in the values, which update uses to store it with
         * putBoolean.
         */
        public Editor putBoolean(String key, boolean value) {
            values.put(key, value);
            return this;
        }

        public void apply() {
            // Sends all gathered values in one update; the values are not cleared, so a second
            // apply resends them.
            context.getContentResolver().update(BASE_URI, values, null, null);
        }
    }

    /**
     * Looked up on each call, always the default SharedPreferences of the provider's process.
     */
    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** One row with the key's value as text, or no row when the key is not set. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        // The key is the URI's last segment, and a value of any stored type comes back as its
        // String.valueOf text, e.g. an Integer 15 as "15".
        Object value = preferences().getAll().get(uri.getLastPathSegment());
        if (value != null) cursor.addRow(new Object[]{String.valueOf(value)});
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SharedPreferences.Editor editor = preferences().edit();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            // Everything that is not a Boolean is stored as a string, so an Integer put into the
            // values comes back as text.
            if (entry.getValue() instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            } else {
                editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        editor.apply();
        // Reports one changed row per written key.
        return values.size();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts, deletes and type lookups do nothing: insert returns no URI and delete reports
        // zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
