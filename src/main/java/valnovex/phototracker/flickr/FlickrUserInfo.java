package valnovex.phototracker.flickr;

/**
 * The Flickr user an info lookup finds, handed to OnFlickrGetUserInfoCompleted.
 */
public class FlickrUserInfo {
}
