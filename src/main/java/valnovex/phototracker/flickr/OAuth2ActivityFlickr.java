/*
 * Hosts a WebView that shows the Flickr authorization page for a request token obtained
 * beforehand. When a page under the redirect URI finishes loading, its URL is handed to
 * FlickrAccessTask together with the token secret. That task reports back through
 * onAccessTokenRecieved, which sets RESULT_OK with the access token and secret as extras and
 * closes the activity. Callers should build the launching intent with newIntent, since onCreate
 * reads its argument bundle without a null check.
 */
package valnovex.phototracker.flickr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.export.utilities.SyncHelper;
import valnovex.phototracker.utils.Utils;

public class OAuth2ActivityFlickr extends AppCompatActivity
        implements
                OnFlickrTokenCompleted {

    public static final String AUTH_ARGUMENTS = "auth_arguments";
    public static final String EXTRA_ACCESS_TOKEN = "phototracker.flickr.accces_token";
    public static final String EXTRA_ACCESS_TOKEN_SECRET = "phototracker.flickr.accces_token_secret";
    private final static String AUTH_PATH = "/services/oauth/authorize";
    private static String CLIENT_ID;
    private static String CLIENT_SECRET;

    private static final String REDIRECT_URI = "http://localhost:8080/phototracker/flickr";

    boolean mFinished = false;

    String mRedirectUri = null;
    ProgressDialog mSpinner = null;

    Bundle mArgs = null;

    public interface OAuth2ServerCredentials {
        static final String AUTH_ARGUMENTS = "auth_arguments";
        static final String AUTH_URL = "auth_url";
        static final String OAUTH_TOKEN = "oauth_token";
        static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
        static final String REDIRECT_URI = "redirect_uri";
    }

    /**
     * Returns null for a null context. The authorization URL is the configured Flickr base URL
     * with AUTH_PATH appended.
     */
    public static Intent newIntent(Context context, String oauthToken, String oauthTokenSecret) {
        if( Utils.isNull( context ) ) {
            return null;
        }
        Intent result = new Intent( context, OAuth2ActivityFlickr.class);

        Bundle args = new Bundle();
        args.putString( OAuth2ServerCredentials.AUTH_URL, Settings.get( context ).getFlickrAuthUrl() + AUTH_PATH );
        args.putString( OAuth2ServerCredentials.OAUTH_TOKEN, oauthToken );
        args.putString( OAuth2ServerCredentials.OAUTH_TOKEN_SECRET, oauthTokenSecret );
        args.putString( OAuth2ServerCredentials.REDIRECT_URI, REDIRECT_URI );
        result.putExtra( AUTH_ARGUMENTS, args );

        return result;
    }

    @Override
    public void onAccessTokenRecieved(String accessToken, String oauthSecret) {
        // A null token sets no result and leaves the page open, so the activity can still end with
        // the default cancelled result.
        if( !Utils.isNull( accessToken ) ) {
            setActivityResultOK(accessToken, oauthSecret);

            finish();
        }
    }

    private void setActivityResultOK(String accessToken, String oauthSecret) {
        Intent intent = new Intent();
        intent.putExtra( EXTRA_ACCESS_TOKEN, accessToken );
        intent.putExtra( EXTRA_ACCESS_TOKEN_SECRET, oauthSecret );
        // The caller reads the token and secret from the EXTRA_ACCESS_TOKEN and
        // EXTRA_ACCESS_TOKEN_SECRET extras.
        setResult( Activity.RESULT_OK, intent);
    }

    @Override
    public void onRequestTokenRecieved(String requestToken, String requestTokenSecret) {
        // do nothing
    }

    private void setSavedPassword(WebView webView, boolean rememberMe) {
        // Turns off the WebView's saving of entered passwords.
        webView.getSettings().setSavePassword( false );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle args = intent.getBundleExtra( AUTH_ARGUMENTS );
        mArgs = args;

        String authUrl = args.getString( OAuth2ServerCredentials.AUTH_URL );
        final String oauthToken = args.getString( OAuth2ServerCredentials.OAUTH_TOKEN );
        final String oauthTokenSecret = args.getString( OAuth2ServerCredentials.OAUTH_TOKEN_SECRET );
        mRedirectUri = args.getString( OAuth2ServerCredentials.REDIRECT_URI );

        // The spinner is shown while each page starts loading and dismissed when it finishes.
        mSpinner = new ProgressDialog(this);
        mSpinner.requestWindowFeature( Window.FEATURE_NO_TITLE );
        mSpinner.setMessage( getBaseContext().getResources().getString( R.string.loading ) );

        WebView webView = new WebView(this);
        webView.setVerticalScrollBarEnabled( false );
        webView.setHorizontalScrollBarEnabled( false );
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setTextZoom( 120 );
        setSavedPassword( webView, false );

        // Both values are URL-encoded, so reserved characters in the token or the redirect URI
        // cannot break the query string.
        String url = authUrl + "?oauth_token=" + SyncHelper.URLEncode( oauthToken ) + "&redirect_uri=" + SyncHelper.URLEncode( mRedirectUri );
        CookieSyncManager.createInstance( OAuth2ActivityFlickr.this );
        CookieManager cookieManager = CookieManager.getInstance();
        // Clearing all cookies first makes the sign-in page open without a session left over from
        // an earlier login.
        cookieManager.removeAllCookie();
        webView.loadUrl( url );
        final OAuth2ActivityFlickr activity = this;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading( view, url );
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted( view, url, favicon );
            // Skips showing the dialog once the activity is finishing.
            if( !OAuth2ActivityFlickr.this.isFinishing() )
                mSpinner.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished( view, url );
                // The redirect is detected by prefix. The empty LatLng array only fills the task's
                // varargs parameter.
                if (url.startsWith( mRedirectUri )) {
                    new FlickrAccessTask(url, oauthTokenSecret, activity).executeAsync(new LatLng[0] );
                }
                // Dismissal errors are swallowed so they cannot escape the WebView callback.
                try {
                    if( !Utils.isNull( mSpinner ) && mSpinner.isShowing() ) {
                        mSpinner.dismiss();
                    }
                } catch( Exception ex ) {
                    // just make sure spinner will dismiss
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Nothing answers at the redirect URI, so a load error there is expected. The view
                // is hidden and the activity stays open while the access task runs.
                if (failingUrl.startsWith( mRedirectUri )) {
                    view.setVisibility(View.INVISIBLE);
                    //this is the success url and we should not get a host not found error
                    return;
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any other load error closes the activity without setting a result.
                finish();
            }
        });
        OAuth2ActivityFlickr.this.setContentView( webView );
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps a still-visible spinner from outliving the activity's window.
        if( !Utils.isNull( mSpinner ) && mSpinner.isShowing() ) {
            mSpinner.dismiss();
        }
        super.onDestroy();
    }

}
