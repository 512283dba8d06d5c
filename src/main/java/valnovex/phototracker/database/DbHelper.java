/*
 * Static helpers that read the smallest or largest value of a timestamp column in the operation
 * database, with an optional filter. The two min and two max overloads all go through
 * getServerTimeStamp, and any failure yields 0.
 */
package valnovex.phototracker.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.utils.StringUtils;

public class DbHelper {

    private static final String TAG = "DbHelper";

    public static long getMaxServerTimeStamp(String tableName, String field, Context context) {
        return getMaxServerTimeStamp(tableName, field, null, null, context);
    }

    public static long getMaxServerTimeStamp(String tableName, String field, String whereStr, String[] whereParams, Context context) {
        return getServerTimeStamp(tableName, field, whereStr, whereParams, false, context);
    }

    public static long getMinServerTimeStamp(String tableName, String field, Context context) {
        return getMinServerTimeStamp(tableName, field, null, null, context);
    }

    public static long getMinServerTimeStamp(String tableName, String field, String whereStr, String[] whereParams, Context context) {
        return getServerTimeStamp(tableName, field, whereStr, whereParams, true, context);
    }

    public static long getServerTimeStamp(String tableName, String field, String whereStr, String[] whereParams, boolean isMin, Context context) {
        long result;
        try {
            // coalesce turns null cells into 0 before aggregating. For example, the values 5, null
            // and 9 give a max of 9 but a min of 0.
            String sql = "select " + (isMin ? "min" : "max") + "(coalesce(" + tableName + "." + field + ", 0)) from " + tableName
                    + (!StringUtils.isNullOrBlank(whereStr) ? " where " + whereStr : StringUtils.EMPTY_STRING);
            // whereParams are bound to the ? placeholders in whereStr.
            result = DatabaseUtils.longForQuery(DbSchemaHelper.get(context).getOperationDatabase(), sql, whereParams);
        } catch (Exception e) {
            Log.e(TAG, "getMaxServerTimeStamp: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            // Errors are logged and reported as 0, so callers cannot tell a failure from a zero
            // timestamp.
            result = 0;
        }
        return result;
    }
}
