/*
 * Callback interface that delivers a single FlickrUserInfo when its task completes.
 */
package valnovex.phototracker.flickr;

public interface OnFlickrGetUserInfoCompleted {
    void onTaskCompleted(FlickrUserInfo user);
}
