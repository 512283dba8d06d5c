package valnovex.phototracker.flickr;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.StringUtils;

public class FlickrRunAuthHelper {

    private final static String TAG = FlickrRunAuthHelper.class.getSimpleName();

    /**
     * The calling activity or fragment must match this code in onActivityResult to get the access
     * token and its secret.
     */
    public static final int REQUEST_CODE_FLICKR_AUTH = 28;

    /**
     * Gets a request token in the background, then opens the Flickr sign-in page with it. When no
     * token comes, an error box says why.
     */
    public static void run(final FragmentActivity activity) {
        final Flickr flickr = new Flickr(activity.getApplicationContext());
        new AsyncTaskRunner<Void>() {
            private String mErrorDescription;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (!flickr.requestToken()) {
                        mErrorDescription = "Flickr gave no request token";
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "run: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                    mErrorDescription = ex.toString();
                }
                return null;
            }

            @Override
            protected void onPostExecute() {
                if (activity.isFinishing()) {
                    return;
                }
                if (!StringUtils.isNullOrBlank(mErrorDescription)) {
                    MessageUtils.showMessageBox(activity.getString(R.string.app_error_title),
                            mErrorDescription, R.mipmap.ic_error, activity);
                    return;
                }
                activity.startActivityForResult(
                        OAuth2ActivityFlickr.newIntent(activity, flickr.getOauth_token(), flickr.getOauth_token_secret()),
                        REQUEST_CODE_FLICKR_AUTH);
            }
        }.executeAsync();
    }
}
