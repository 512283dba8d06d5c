package valnovex.phototracker.flickr;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;

/**
 * Last step of the Flickr sign-in: trades the request token and verifier carried by the redirect
 * address for the access token and its secret, and hands them to the listener on the main thread
 * (null when the exchange failed).
 */
public class FlickrAccessTask extends AsyncTaskRunner<LatLng> {

    private final static String TAG = FlickrAccessTask.class.getSimpleName();

    private final String mRedirectUrl;
    private final String mRequestTokenSecret;
    private final OnFlickrTokenCompleted mListener;
    private final Flickr mFlickr;

    private String mAccessToken;
    private String mAccessTokenSecret;

    /**
     * redirectUrl is the address Flickr sent the browser to, with oauth_token and oauth_verifier
     * in its query.
     */
    public FlickrAccessTask(String redirectUrl, String requestTokenSecret, OAuth2ActivityFlickr activity) {
        mRedirectUrl = redirectUrl;
        mRequestTokenSecret = requestTokenSecret;
        mListener = activity;
        mFlickr = new Flickr(activity.getApplicationContext());
    }

    @Override
    protected Void doInBackground(LatLng... params) {
        try {
            Uri uri = Uri.parse(mRedirectUrl);
            String requestToken = uri.getQueryParameter("oauth_token");
            String verifier = uri.getQueryParameter("oauth_verifier");
            if (StringUtils.isNullOrBlank(requestToken) || StringUtils.isNullOrBlank(verifier)) {
                return null;
            }
            mFlickr.setOauth_token(requestToken);
            mFlickr.setOauth_token_secret(mRequestTokenSecret);
            if (mFlickr.accessToken(verifier)) {
                mAccessToken = mFlickr.getOauth_token();
                mAccessTokenSecret = mFlickr.getOauth_token_secret();
            }
        } catch (Exception ex) {
            Log.e(TAG, "doInBackground: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        mListener.onAccessTokenRecieved(mAccessToken, mAccessTokenSecret);
    }
}
