package valnovex.phototracker.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbUtils {

    private static final String TAG = "DbUtils";


    public static boolean isTableExists(SQLiteDatabase db, String tableName) {
        boolean isExists = false;
        // The query is parameterised, and any sqlite_master row carrying that tbl_name, counted
        // after DISTINCT, means the name exists.
        Cursor res = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
        if (res != null) {
            if (res.getCount() > 0) {
                isExists = true;
            }
            res.close();
        }

        return isExists;
    }

    public static boolean isColumnExist(SQLiteDatabase db, String tableName, String columnName) {

        Cursor tableInfoCursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        tableInfoCursor.moveToFirst();

        // column 1 of table_info holds the column name
        boolean isExist = false;
        do {
            if (tableInfoCursor.getString(1).equals(columnName)) {
                isExist = true;
            }
        } while (tableInfoCursor.moveToNext());

        return isExist;
    }

    public static void addColumn(SQLiteDatabase db, String tableName, String columnName, String addSql) {
        try {
            if (!isColumnExist(db, tableName, columnName)) {
                // For ("photos", "lat", "REAL") this builds "ALTER TABLE photos ADD COLUMN lat
                // REAL"; a blank addSql adds no trailing space.
                final StringBuilder sb = new StringBuilder("ALTER TABLE ").append(tableName).append(" ADD COLUMN ").append(columnName).append((StringUtils.isNullOrBlank(addSql) ? StringUtils.EMPTY_STRING : (StringUtils.ONE_SPACE_STRING + addSql)));
                db.execSQL(sb.toString());
            }
        } catch (Exception e) {
            // The caller gets no signal when the check or the ALTER fails.
            Log.e(TAG, "addColumn: "+e.toString());
        }
    }

    public static void addColumn(SQLiteDatabase db, String tableName, String columnName) {
        addColumn(db, tableName, columnName, StringUtils.EMPTY_STRING);
    }

    public static void addTable(SQLiteDatabase db, String tableName, String addSql) {
        try {
            if (!isTableExists(db, tableName)) {
                // addSql must be the whole creating statement; tableName is used only for the
                // lookup.
                db.execSQL(addSql);
            }
        } catch (Exception e) {
            Log.e(TAG, "addTable: "+e.toString());
        }
    }

}
