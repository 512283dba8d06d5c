/*
 * Maps Blob models to rows of the Blobs table, keyed by the uuid text column, through one shared
 * instance. The overridden hooks let the inherited id lookup find rows by uuid and wrap the cursor
 * in BlobCursorWrapper. The typed insert, update and delete write through DbSchemaHelper with the
 * application context kept at construction.
 */
package valnovex.phototracker.database.blobs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.database.base.BaseDbHelper;
import valnovex.phototracker.model.Blob;
import valnovex.phototracker.utils.Utils;

/**
 * Data access object (DAO) for "Blobs" table
 */
public class BlobDbHelper extends BaseDbHelper {

    private static final String TAG = "BlobDbHelper";

    /**
     * Created on the first get call and reused afterwards, so a context passed to later calls is
     * ignored.
     */
    private static BlobDbHelper blobDbHelper;
    private Context mContext;

    public static BlobDbHelper get(Context context) {
        if (blobDbHelper == null) {
            blobDbHelper = new BlobDbHelper(context);
        }
        return blobDbHelper;
    }

    private BlobDbHelper(Context context) {
        super("Blobs", context);
        if (!Utils.isNull(context)) {
            // The application context lives as long as the process, so the static instance holds
            // no shorter-lived context.
            mContext = context.getApplicationContext();
        }
    }

    @Override
    protected ContentValues getContentValues(Object item) {
        Blob blob = (Blob) item;
        ContentValues values = new ContentValues();
        values.put("uuid", blob.getUUID().toString());
        values.put("data", blob.getData());
        return values;
    }

    @Override
    protected String getIDWhereClause() {
        // The inherited getObjectById fills this single placeholder with the id string.
        return "uuid=?";
    }

    @Override
    protected String[] getID(Object item) {
        Blob blob = (Blob) item;
        return new String[] { blob.getUUID().toString() };
    }

    @Override
    protected BaseCursorWrapper newInstance(Cursor cursor) {
        return new BlobCursorWrapper(cursor);
    }

    /**
     * Insert object (standard insert)
     * @param object
     */
    public void insert(Blob object) {
        // For a Blob-typed argument this overload is chosen over the inherited one, and the new
        // row id is not returned.
        ContentValues contentValues = getContentValues(object);
        DbSchemaHelper.get(mContext).getOperationDatabase()
                .insert("Blobs", null, contentValues);
    }

    /**
     * Update object (standard update)
     * @param object
     */
    public void update(Blob object) {

        String uuidString = object.getUUID().toString();
        ContentValues contentValues = getContentValues(object);

        // Rewrites every column, uuid included, of the row whose uuid matches the blob's.
        DbSchemaHelper.get(mContext).getOperationDatabase()
                .update("Blobs", contentValues,
                        "uuid =?",
                        new String[]{uuidString});
    }

    /**
     * Delete object (standard delete)
     * @param object
     */
    public void delete(Blob object) {
        String uuidString = object.getUUID().toString();
        DbSchemaHelper.get(mContext).getOperationDatabase()
                .delete("Blobs", "uuid =?",
                        new String[]{uuidString});
    }

    /**
     * Return object
     * @param id (UUID)
     * @return blob
     */
    public Blob getBlobById(UUID id) {
        // id must not be null since toString is called on it; a missing row or a failed read gives
        // null from the inherited lookup.
        return (Blob) getObjectById(id.toString());
    }

}
