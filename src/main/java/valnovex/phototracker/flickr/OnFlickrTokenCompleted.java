/*
 * Callback interface that receives either a request token or an access token, each together with
 * its secret.
 */
package valnovex.phototracker.flickr;

public interface OnFlickrTokenCompleted {
    void onRequestTokenRecieved(String requestToken, String requestSecret);
    void onAccessTokenRecieved(String accessToken, String accessSecret);
}
