/*
 * Builds a Blob model from the current cursor row, taking its id from the uuid text column and its
 * bytes from the data column.
 */
package valnovex.phototracker.database.blobs;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.Blob;

public class BlobCursorWrapper extends BaseCursorWrapper {

    public BlobCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * Return object by using cursor
     * @return object
     * NOTE: Relative to cursor
     */
    @Override
    public Object getObject() {
        // The uuid column must hold a valid UUID string, because UUID.fromString throws otherwise.
        Blob blob = new Blob(UUID.fromString(getString(getColumnIndex("uuid"))));
        blob.setData(getBlob(getColumnIndex("data")));
        return blob;
    }
}
