package valnovex.phototracker.googlephotos;

/**
 * Sharing state of an album; its share token lets others find and join the album.
 */
public class GooglePhotosShareInfo {

    private String shareToken;

    public String getShareToken() {
        return shareToken;
    }
}
