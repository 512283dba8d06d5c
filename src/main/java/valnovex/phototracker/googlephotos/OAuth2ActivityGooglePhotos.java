/*
 * Runs a Google OAuth2 authorization-code sign-in inside an embedded WebView and hands the code
 * back to the caller as the activity result. onCreate builds the authorization URL with a random
 * state value, loads it, and attaches a WebViewClient that watches navigation. When a page under
 * the redirect URI finishes with a non-blank code and the same state, the code becomes the result
 * and the activity finishes. A navigation error on the redirect URI without a usable code or state
 * produces a result carrying an error description instead. A progress dialog is shown at each page
 * start and dismissed after pages finish, after a callback error, or in onDestroy, which also
 * destroys the WebView.
 */
package valnovex.phototracker.googlephotos;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Locale;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.export.utilities.SyncHelper;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class OAuth2ActivityGooglePhotos extends AppCompatActivity {
    public static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36";
    public static final String AUTH_ARGUMENTS = "auth_arguments";

    /**
     * Query parameter name for the authorization code on the redirect URL, read by both the
     * page-finished and the error handlers.
     */
    public static final String GOOGLE_CODE = "code";
    public static final String EXTRA_ACCESS_TOKEN_SECRET = "phototracker.flickr.accces_token_secret";
    /**
     * Result extra keys; each result setter puts both, leaving one of them as the empty string.
     */
    public static final String EXTRA_CODE = "google_photos.code";
    public static final String EXTRA_ERROR_DESCRIPTION = "google_photos.error_description";


    private static final String AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";
    /**
     * Loopback callback address, sent URL-encoded as redirect_uri and matched as a URL prefix by
     * both handlers.
     */
    private static final String REDIRECT_URI = "http://127.0.0.1:8080/auth/google/callback";
    private static String CLIENT_ID;
    private static String CLIENT_SECRET;

    boolean mFinished = false;
    /**
     * Shown on every page start and dismissed after a page finishes, after a callback error, or on
     * destroy.
     */
    ProgressDialog mSpinner = null;
    WebView mWebView = null;
    Bundle mArgs = null;


    ///////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////

    public static Intent newIntent(Context context) {
        // A null context yields a null intent, so callers must check before starting it.
        if( Utils.isNull(context) )
            return null;
        Intent intent = new Intent(context, OAuth2ActivityGooglePhotos.class);
        return intent;
    }

    private void setActivityResultOK(String googleCode ) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_CODE, googleCode);
        resultIntent.putExtra(EXTRA_ERROR_DESCRIPTION, StringUtils.EMPTY_STRING);
        setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * Failure uses the same result code as success, so callers tell them apart by whether the code
     * extra is empty.
     */
    private void setActivityResultFailed(String errorDescription ) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_CODE, StringUtils.EMPTY_STRING);
        resultIntent.putExtra(EXTRA_ERROR_DESCRIPTION, errorDescription);
        setResult(Activity.RESULT_OK, resultIntent);
    }

    private void setSavedPassword( WebView webView, boolean savePassword ) {
        webView.getSettings().setSavePassword(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState);
        getIntent();
        mSpinner = new ProgressDialog( this );
        mSpinner.requestWindowFeature( Window.FEATURE_NO_TITLE );
        mSpinner.setMessage( getBaseContext().getResources().getString( R.string.loading ) );

        mWebView = new WebView( this );
        mWebView.setVerticalScrollBarEnabled( false );
        mWebView.setHorizontalScrollBarEnabled( false );

        mWebView.getSettings().setJavaScriptEnabled( true );
        mWebView.getSettings().setUserAgentString( "Travel Tracker" );
        setSavedPassword(mWebView, false);

        String encodedScope = SyncHelper.URLEncode("https://www.googleapis.com/auth/photoslibrary" + " " +
                "https://www.googleapis.com/auth/photoslibrary.sharing");
        // random state value, checked again when the callback url comes back
        String stateRequested = new BigInteger(130, new SecureRandom()).toString(32);
        // The base host comes from settings, with the v2 auth path appended. The state, 130 random
        // bits in base 32, is at most 26 characters of digits and letters, so it needs no
        // encoding. Under Google's OAuth2 rules, access_type=offline asks for a refresh token and
        // prompt=select_account shows the account chooser.
        String authUrl = Settings.get(this).getGooglePhotosAuthUrl() + "/o/oauth2/v2/auth" + "?" +
                "scope=" + encodedScope + "&" +
                "access_type=offline" + "&" +
                "state=" + stateRequested + "&" +
                "response_type=code" + "&" +
                "client_id=" + SyncHelper.URLEncode(GooglePhotos.GoogleKeys.CLIENT_ID) + "&" +
                "redirect_uri=" + SyncHelper.URLEncode(REDIRECT_URI) + "&" +
                "prompt=select_account" + "&" +
                "include_granted_scopes=true";

        mWebView.loadUrl(authUrl);
        mWebView.setWebViewClient( new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading( WebView view, String url )
                {
                    // The default return keeps every navigation, the redirect included, inside
                    // this WebView, so onPageFinished sees the callback URL.
                    return super.shouldOverrideUrlLoading( view, url );
                }

                @Override
                public void onPageStarted( WebView view, String url, Bitmap favicon )
                {
                    super.onPageStarted( view, url, favicon );
                    // Skipped while finishing so that no dialog is shown over a closing activity.
                    if( !isFinishing() )
                        UIUtils.showDialog(mSpinner);
                }

                @Override
                public void onPageFinished( WebView view, String url )
                {
                    super.onPageFinished(view, url);
                    if (url.startsWith(REDIRECT_URI)) {
                        // A fragment reply such as REDIRECT_URI#code=abc&state=xyz becomes
                        // REDIRECT_URI?code=abc&state=xyz, because getQueryParameter reads only
                        // the query part.
                        url = url.replace(REDIRECT_URI + "#", REDIRECT_URI + "?");
                        Uri uri = Uri.parse(url);
                        String googleCode = uri.getQueryParameter(GOOGLE_CODE);
                        String state = uri.getQueryParameter("state");
                        // With a blank code or a state that differs from the requested one the
                        // activity stays open, and only the spinner is dismissed.
                        if ( !StringUtils.isNullOrBlank(googleCode) && stateRequested.equals(state) ) {
                            setActivityResultOK(googleCode);
                            finish();
                        }
                    }

                    // Runs after every page finish, including the callback page that ends the
                    // activity.
                    stopSpinner();
                }

                // Any exception from dismiss is swallowed, so a page callback never throws from
                // here.
                private void stopSpinner() {
                    try {
                        if (mSpinner != null && mSpinner.isShowing()) {
                            mSpinner.dismiss();
                        }
                    }
                    catch (Exception err) {
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    String callbackStart = REDIRECT_URI;

                    // Errors on pages other than the callback are ignored.
                    if ( !failingUrl.startsWith(callbackStart) ) {
                        return;
                    }

                    // Here the URL is parsed as it is, so a code placed after # is not read and
                    // counts as missing.
                    Uri uri = Uri.parse(failingUrl);

                    String googleCode = uri.getQueryParameter(GOOGLE_CODE);
                    String state = uri.getQueryParameter("state");

                    // If the code is present and the state matches, the handler returns without
                    // setting a result, finishing or stopping the spinner. Otherwise, for example,
                    // error -6 becomes the description "-6 <description>\n<failing url>".
                    if ( StringUtils.isNullOrBlank(googleCode) || StringUtils.isNullOrBlank(state) || !state.equals(stateRequested) ) {
                        setActivityResultFailed(String.format(Locale.getDefault(), "%d %s\n%s", errorCode, description, failingUrl));
                        finish();
                    } else {
                        return;
                    }

                    stopSpinner();
                }

                @TargetApi(android.os.Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                    // The request-based overload forwards to the four-argument handler, so both
                    // paths share one check.
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            });

        setContentView( mWebView );
    }

    @Override
    public void onDestroy()
    {
        // The dialog is dismissed before the activity goes, and the WebView is destroyed to
        // release it.
        if (mSpinner != null && mSpinner.isShowing()) {
            mSpinner.dismiss();
        }
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
