/*
 * Wraps a SQLite file named rotation.db at schema version 9. open() builds the helper and a
 * writable connection, which every other instance method then uses, so open() must come first.
 * When the file is new, the helper creates the table and seeds it from the mode entries. On
 * upgrade it reseeds from version 7 or older, and from version 8 it appends one row. A failed
 * query is retried once on a reopened connection and reported with a toast.
 */
package dorsalia.kim.rotationcontrol_pro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import dorsalia.kim.rotationcontrol_pro.OrientationModes;
import dorsalia.kim.rotationcontrol_pro.util.UiHelper;

public class RotationDatabase {
    private Context context;
    private OpenHelper helper;
    private SQLiteDatabase database;
    private String dbName = "rotation.db";

    public RotationDatabase(Context context) {
        this.context = context;
    }

    /**
     * Created in open(). SQLiteOpenHelper calls onCreate or onUpgrade inside getWritableDatabase
     * when the file is new or its stored version is below 9.
     */
    private class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DbContract.RotationTable.createSql);
            resetItems(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The two checks are independent. A version 8 database skips the reseed and gets only
            // the appended row below.
            if(oldVersion <= 7) {
                resetItems(db);
            }
            if(oldVersion == 8 ) {
                // version 8 lacks the "current fixed" entry; append it
                String sql = String.format(
                        "insert into %s(%s, %s, %s) values('%s', '%s', %d);",
                        DbContract.RotationTable.TABLE_NAME,
                        DbContract.RotationTable.COLUMN_ACTION_NAME,
                        DbContract.RotationTable.COLUMN_SHOW_NAME,
                        DbContract.RotationTable.COLUMN_ORDER_NAME,

                        "dorsalia.kim.rotationcontrol_pro.CURRENT_FIXED",
                        "1",
                        10 );
                db.execSQL(sql);
            }
        }
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Deletes every row, then inserts one row per mode entry, with _show '1' or '0' from
     * availability and _order from the entry's index. It takes the db as a parameter because it
     * runs inside onCreate/onUpgrade, before the database field is assigned.
     */
    void resetItems(SQLiteDatabase db) {
        ArrayList<OrientationModes.ModeEntry> list = OrientationModes.getModeEntries();
        String sql;

        //1. delete
        sql = String.format("delete from %s;", DbContract.RotationTable.TABLE_NAME);
        db.execSQL(sql);

        //2. make initial data
        for(int i = 0; i < list.size(); i++) {
            OrientationModes.ModeEntry mode =  list.get(i);

            sql = String.format(
                    "insert into %s(%s, %s, %s) values('%s', '%s', %d);",
                    DbContract.RotationTable.TABLE_NAME,
                    DbContract.RotationTable.COLUMN_ACTION_NAME,
                    DbContract.RotationTable.COLUMN_SHOW_NAME,
                    DbContract.RotationTable.COLUMN_ORDER_NAME,

                    mode.key,
                    mode.available? "1":"0",
                    mode.index );
            db.execSQL(sql);
        }
    }


    public void execSql(String sql) {
        database.execSQL(sql);
    }

    public Cursor query(String sql) {
        Cursor cursor = null;
        try {
            // rawQuery on a closed connection throws. The catch then reopens through the helper
            // and retries once. If the connection was still open, the cursor stays null.
            cursor = database.rawQuery(sql, null);
        } catch (Exception e) {
            if (database.isOpen() == false) {
                database = helper.getWritableDatabase();
                cursor = database.rawQuery(sql, null);
            }
        }
        // The cursor is still returned after the toast, so callers must handle null.
        if (cursor == null) {
            UiHelper.showToast(context, "DB 조회 중 오류가 발생하였습니다.\n" +
                    "종료 후 다시 시작하세요.");
        }
        return cursor;
    }

    public void markTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public RotationDatabase open() {
        helper = new OpenHelper(context, dbName,
                null,                   //SQLiteDatabase.CursorFactory
                9);
        database = helper.getWritableDatabase();
        UiHelper.logError("rcdebug", "db open");
        return this;
    }

    public void close() {
        UiHelper.logError("rcdebug", "db close");
        database.close();
    }
}
