/*
 * Reads typed values from the current row of a wrapped cursor by column name, and subclasses turn
 * one row into one model object through getObject. The numeric helpers return a caller-given
 * default when the column is SQL NULL, the string helper does so for values
 * StringUtils.isNullOrBlank flags, and getDateNull treats a stored 0 as no date.
 */
package valnovex.phototracker.database.base;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Date;
import java.util.UUID;

import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Wrapper for reading data from cursor
 */
public abstract class BaseCursorWrapper extends CursorWrapper {

    public BaseCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * Builds one model from the row the cursor is on, so callers must position the cursor first.
     */
    public abstract Object getObject();

    protected String getStringDefault(String columnName, String columnDefault) {
        String s = getString(getColumnIndex(columnName));
        return StringUtils.isNullOrBlank(s) ? columnDefault : s;
    }

    /**
     * The value is read before the NULL check, and isNull then decides, so a NULL active with
     * default 1 yields 1.
     */
    protected Integer getIntegerDefault(String columnName, Integer columnDefault) {
        int index = getColumnIndex(columnName);
        Integer s = getInt(index);
        return isNull(index) ? columnDefault : s;
    }

    protected Long getLongDefault(String columnName, Long columnDefault) {
        int index = getColumnIndex(columnName);
        Long s = getLong(index);
        return isNull(index) ? columnDefault : s;
    }

    protected Double getDoubleDefault(String columnName, Double columnDefault) {
        int index = getColumnIndex(columnName);
        Double s = getDouble(index);
        return isNull(index) ? columnDefault : s;
    }

    /**
     * A zero read from the column gives null; any other value is taken as epoch milliseconds.
     */
    protected Date getDateNull(String columnName) {
        long time = getLong(getColumnIndex(columnName));
        return time == 0 ? null : new Date(time);
    }

    static protected UUID getUUID(String value) {
        return Utils.isNull(value) ? null : UUID.fromString(value);
    }

}
