/*
 * Declares the accessors an object must provide (a UUID, a start time, its TrackPhoto list and an
 * Integer active value) so callers can handle it through this one type.
 */
package valnovex.phototracker.backend;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.model.TrackPhoto;

public interface UploadTrackPhotoSupport {
    public UUID getUUID();
    public Date getStartTime();
    public List<TrackPhoto> getPhotoFiles();
    public Integer getActive();
}
