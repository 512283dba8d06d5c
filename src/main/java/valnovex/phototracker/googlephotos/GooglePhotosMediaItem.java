/*
 * Read-only holder for one media item's id, description, URLs, MIME type, metadata and filename.
 * It has no setters or constructor arguments, so its fields stay null unless filled reflectively.
 */
package valnovex.phototracker.googlephotos;

public class GooglePhotosMediaItem {

    private String id;
    private String description;
    private String productUrl;
    private String baseUrl;
    private String mimeType;
    private GooglePhotosMediaMetadata mediaMetadata;
    private String filename;

    public String getId() {
        return id;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public GooglePhotosMediaMetadata getMediaMetadata() {
        return mediaMetadata;
    }

    public String getFilename() {
        return filename;
    }
}
