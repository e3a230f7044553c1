/*
 * Holds the table name, column names and CREATE TABLE statement for the single table of
 * orientation mode rows.
 */
package dorsalia.kim.rotationcontrol_pro.database;

import android.provider.BaseColumns;

public final class DbContract {
    public static final class RotationTable implements BaseColumns {
        public static final String TABLE_NAME = "tab1";
        public static final String COLUMN_ACTION_NAME = "_action";
        public static final String COLUMN_SHOW_NAME = "_show";
        public static final String COLUMN_ORDER_NAME = "_order";

        /**
         * Built once when the class loads. _ID comes from BaseColumns, and rows inserted without
         * _order get 0.
         */
        public static final String createSql =
                "create table " + TABLE_NAME + " ( "
                        + String.format("%s integer primary key autoincrement, ", _ID)
                        + String.format("%s text not null, ", COLUMN_ACTION_NAME)
                        + String.format("%s int, ", COLUMN_SHOW_NAME)
                        + String.format("%s int default 0) ; ", COLUMN_ORDER_NAME);
    }
}
