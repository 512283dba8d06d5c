/*
 * Read-only result for one uploaded item: its upload token, status and created media item, each
 * null unless filled reflectively.
 */
package valnovex.phototracker.googlephotos;

public class GooglePhotosMediaItemResult {

    private String uploadToken;
    private GooglePhotosStatus status;
    private GooglePhotosMediaItem mediaItem;

    public String getUploadToken() {
        return uploadToken;
    }

    public GooglePhotosStatus getStatus() {
        return status;
    }

    public GooglePhotosMediaItem getMediaItem() {
        return mediaItem;
    }
}
