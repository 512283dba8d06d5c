package valnovex.phototracker.database.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.utils.Utils;

/**
 * Generic table access. Subclasses supply the column mapping, the cursor wrapper type and an id
 * WHERE clause with one "?" for each element that getID returns.
 */
public abstract class BaseDbHelper {

    private static final String TAG = "BaseDbHelper";

    protected abstract ContentValues getContentValues(Object item);
    protected abstract String getIDWhereClause();
    protected abstract String[] getID(Object item);
    protected abstract BaseCursorWrapper newInstance(Cursor cursor);

    private String mTableName = null;
    /**
     * Held weakly so the helper does not keep the context alive. getContext returns null once the
     * context is gone.
     */
    private WeakReference<Context> mWeakContext;

    protected BaseDbHelper(String tableName, Context context) {
        mTableName = tableName;
        mWeakContext = new WeakReference<Context>(context);
    }

    /**
     * get Context
     * @return Context
     */
    public Context getContext() {
        if(Utils.isNull(mWeakContext)) return null;
        return mWeakContext.get();
    }

    /**
     * get table's name
     * @return Table's name
     */
    public String getTableName() {
        return mTableName;
    }

    /**
     * Return cursor for query
     * @param whereClause
     * @param whereClauseArgs
     * @return cursor wrapper
     * NOTE: Use base where clause
     */
    protected BaseCursorWrapper query(String whereClause, String[] whereClauseArgs){
        return query(whereClause, whereClauseArgs, null);
    }

    protected BaseCursorWrapper query(String whereClause, String[] whereClauseArgs, String having){
        return query(whereClause, whereClauseArgs, null, having, null, null);
    }

    /**
     * Return cursor for query
     * @param whereClause
     * @param whereClauseArgs
     * @param groupBy
     * @param having passed as ORDER BY
     * @param orderBy passed as LIMIT
     * @param fromTables columns to retrieve
     * @return cursor wrapper
     * NOTE: Use base where clause
     */
    protected BaseCursorWrapper query(String whereClause, String[] whereClauseArgs, String groupBy, String having, String orderBy, String [] fromTables){
        // Arguments are positional. The having parameter fills the ORDER BY slot, orderBy fills
        // LIMIT, and HAVING is always null.
        Cursor cursor = DbSchemaHelper.get(getContext()).getOperationDatabase().query(
                getTableName(), // name of table to retrieve from db
                fromTables, // columns (fields) - all if null
                whereClause, // condition = where clause
                whereClauseArgs, // arguments
                groupBy, // GROUP BY
                null, // HAVING - none
                having, // ORDER BY
                orderBy  // LIMIT
        );
        // The caller owns the returned cursor and must close it.
        return newInstance(cursor);
    }

    /**
     * Return object
     * @param whereClause
     * @param whereClauseArgs
     * @return object
     * NOTE: Use base where clause
     */
    protected Object getObject(String whereClause, String[] whereClauseArgs) {
        // Returns null both when no row matches and when the query fails; failures are only
        // logged. If several rows match, only the first is read.
        Object object = null;
        BaseCursorWrapper cursor = null;
        try {
            cursor = query(whereClause, whereClauseArgs);
            if(cursor.getCount() == 0)
                return null;
            cursor.moveToFirst();
            object = cursor.getObject();
        } catch (Exception exception) {
            Log.e(TAG, "getObject: " +exception.getMessage()+"\n"+ Debug.getStackTrace(exception) );
        } finally {
            if(!Utils.isNull(cursor))
                cursor.close();
        }
        return object;
    }

    /**
     * Return object list
     * @param whereClause
     * @param whereClauseArgs
     * @return object list
     * NOTE: Use base where clause
     */
    protected List<Object> getObjects(String whereClause, String[] whereClauseArgs) {
        return getObjects(whereClause, whereClauseArgs, null);
    }

    protected List<Object> getObjects(String whereClause, String[] whereClauseArgs, String having) {
        return getObjects(whereClause, whereClauseArgs, null, having, null);
    }

        /**
         * Return object list
         * @param whereClause
         * @param whereClauseArgs
         * @return object list
         * NOTE: Use base where clause
         */
    protected List<Object> getObjects(String whereClause, String[] whereClauseArgs, String groupBy, String having, String orderBy) {
        // Never returns null. On failure the list holds the rows read before the exception.
        List<Object> objects = new ArrayList<Object>();
        BaseCursorWrapper cursor = null;
        try {
            cursor = query(whereClause, whereClauseArgs, groupBy, having, orderBy, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                objects.add(cursor.getObject());
                cursor.moveToNext();
            }
        } catch (Exception exception) {
            Log.e(TAG, "getObjects: " +exception.getMessage()+"\n"+ Debug.getStackTrace(exception) );
        } finally {
            if(!Utils.isNull(cursor) && !cursor.isClosed())
                cursor.close();
        }
        return objects;
    }

    /**
     * Return object
     * @param id (integer)
     * @return object
     * NOTE: Use base where clause
     */
    public Object getObjectById(Integer id) {
        // A null id returns null without running a query.
        if(Utils.isNull(id)) return null;
        return getObject(getIDWhereClause(), new String[] { id.toString() });
    }

    /**
     * Return object
     * @param id (long)
     * @return object
     * NOTE: Use base where clause
     */
    public Object getObjectById(Long id) {
        if(Utils.isNull(id)) return null;
        return getObject(getIDWhereClause(), new String[] { id.toString() });
    }

    /**
     * Return object
     * @param id (string)
     * @return object
     * NOTE: Use base where clause
     */
    public Object getObjectById(String id) {
        return getObject(getIDWhereClause(), new String[] { id });
    }

    /**
     * Insert object (standard insert)
     * @param object
     * @return insert result
     */
    public long insert(Object object) {
        ContentValues contentValues = getContentValues(object);
        return DbSchemaHelper.get(getContext()).getOperationDatabase().insert(getTableName(), null, contentValues);
    }

    /**
     * Update object (standard update)
     * @param object
     */
    public void update(Object object) {

        // A null object or a null id makes this a silent no-op.
        if(Utils.isNull(object)) return;
        String[] context = getID(object);
        if(Utils.isNull(context)) return;

        ContentValues contentValues = getContentValues(object);
        DbSchemaHelper.get(getContext()).getOperationDatabase().update(getTableName(), contentValues,
                getIDWhereClause(),
                context);
    }

    /**
     * Delete object (standard delete)
     * @param object
     */
    public void delete(Object object) {

        if(Utils.isNull(object)) return;
        String[] context = getID(object);
        // A null object or a null id deletes nothing.
        if(Utils.isNull(context)) return;

        DbSchemaHelper.get(getContext()).getOperationDatabase().delete(getTableName(),
                getIDWhereClause(),
                context);
    }

}
