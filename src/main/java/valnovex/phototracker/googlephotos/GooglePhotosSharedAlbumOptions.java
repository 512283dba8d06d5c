/*
 * Two flags for a shared album, collaborative and commentable, with plain getters and setters.
 * Both default to false.
 */
package valnovex.phototracker.googlephotos;

public class GooglePhotosSharedAlbumOptions {

    private boolean isCollaborative;
    private boolean isCommentable;

    public boolean isCollaborative() {
        return isCollaborative;
    }

    public void setCollaborative(boolean collaborative) {
        isCollaborative = collaborative;
    }

    public boolean isCommentable() {
        return isCommentable;
    }

    public void setCommentable(boolean commentable) {
        isCommentable = commentable;
    }
}
