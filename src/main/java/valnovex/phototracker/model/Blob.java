/*
 * Holds a byte array keyed by a UUID.
 */
package valnovex.phototracker.model;

import java.util.UUID;

public class Blob {

    private UUID mUUID;
    private byte[] mData;

    /**
     * Uses a fresh random UUID. The no-argument constructor leaves the UUID null until setUUID is
     * called.
     */
    public static Blob createNewInstance() { return new Blob(UUID.randomUUID()); }

    public Blob() {
        mUUID = null;
    }

    public Blob(UUID UUID) {
        mUUID = UUID;
    }

//-------------------------- Accessors -----------------------------------

    public UUID getUUID() {
        return mUUID;
    }

    public void setUUID(UUID uuid) {
        this.mUUID = uuid;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        this.mData = data;
    }

}
