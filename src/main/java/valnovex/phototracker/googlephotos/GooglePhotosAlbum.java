package valnovex.phototracker.googlephotos;

/**
 * A Google Photos album as the albums and sharedAlbums calls return it; Gson fills the fields from
 * the JSON keys of the same names. Only the title is sent when an album is created.
 */
public class GooglePhotosAlbum {

    private String id;
    private String title;
    private GooglePhotosShareInfo shareInfo;

    public GooglePhotosAlbum() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Null until the album is shared.
     */
    public GooglePhotosShareInfo getShareInfo() {
        return shareInfo;
    }
}
