package valnovex.phototracker.googlephotos;

/**
 * Size of a media item in pixels. The API sends both numbers as strings, and they are kept so.
 */
public class GooglePhotosMediaMetadata {

    private String width;
    private String height;

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }
}
