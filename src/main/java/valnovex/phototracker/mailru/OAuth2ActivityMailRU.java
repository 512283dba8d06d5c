/*
 * Runs an in-app WebView login against the Mail.ru OAuth endpoint and returns the refresh token
 * and user id to the caller as an activity result. newIntent packs the authorize URL and redirect
 * URI into a nested bundle that onCreate unpacks, so the activity has to be started through that
 * intent. onCreate builds the authorize URL, clears cookies and loads the page. A WebViewClient
 * then checks each finished page: once its URL starts with the redirect URI, the values are pulled
 * from the fragment, set as RESULT_OK extras, and the activity finishes. A progress dialog is
 * shown on each page start and dismissed on page finish or on destroy.
 */
package valnovex.phototracker.mailru;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.export.utilities.SyncHelper;
import valnovex.phototracker.utils.Utils;

public class OAuth2ActivityMailRU extends AppCompatActivity {

    public interface OAuth2ServerCredentials {
        String AUTH_ARGUMENTS = "auth_arguments";
        String AUTH_URL = "auth_url";
        String REDIRECT_URI = "redirect_uri";
    }

    private static final String AUTH_ARGUMENTS = "auth_arguments";

    public static final String EXTRA_REFRESH_TOKEN = "refresh_token";
    public static final String EXTRA_UID = "uid";

    boolean mFinished = false;
    String mRedirectUri = null;
    ProgressDialog mSpinner = null;
    Bundle mArgs = null;

    /**
     * Returns null for a null context. The authorize URL is the configured Mail.ru base plus
     * "/oauth/authorize", and both values go into one bundle stored under AUTH_ARGUMENTS, the key
     * onCreate reads.
     */
    public static Intent newIntent(Context context) {
        if( Utils.isNull(context) ) return null;

        Intent intent = new Intent(context, OAuth2ActivityMailRU.class);
        Bundle args = new Bundle();
        args.putString(OAuth2ServerCredentials.AUTH_URL, Settings.get(context).getMailRuAuthUrl() + "/oauth/authorize");
        args.putString(OAuth2ServerCredentials.REDIRECT_URI, "http://connect.mail.ru/oauth/success.html");
        intent.putExtra(AUTH_ARGUMENTS, args);
        return intent;
    }

    /**
     * Only stages the result; finish() still has to be called for it to reach the starting
     * activity. Either value is null if the redirect URL lacked that parameter.
     */
    private void setActivityResultOK(String refresh_token, String uid) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_REFRESH_TOKEN, refresh_token);
        intent.putExtra(EXTRA_UID, uid);
        setResult(RESULT_OK, intent);
    }

    private void setSavedPassword(WebView view, boolean save) {
        view.getSettings().setSavePassword(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without the bundle from newIntent, mArgs is null and the next line throws.
        mArgs = intent.getBundleExtra(AUTH_ARGUMENTS);
        final String urlString = mArgs.getString(OAuth2ServerCredentials.AUTH_URL);
        mRedirectUri = mArgs.getString(OAuth2ServerCredentials.REDIRECT_URI);

        mSpinner = new ProgressDialog(OAuth2ActivityMailRU.this);
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(getBaseContext().getResources().getString(R.string.loading));

        WebView webView = new WebView(this);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setTextZoom(120);
        setSavedPassword(webView, false);

        // response_type=token asks the server to put the token in the redirect URL's fragment
        // rather than return a code, which is why onPageFinished parses the fragment.
        String postUrl = urlString + "?";
        postUrl = postUrl + "client_id=" + SyncHelper.URLEncode("YOUR_MAILRU_APP_ID");

        postUrl = postUrl + "&response_type=token&scope=photos";
        postUrl = postUrl + "&redirect_uri=" + SyncHelper.URLEncode(mRedirectUri);

        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are wiped before loading so an earlier session stored in the WebView is not
        // reused and the login page is shown.
        cookieManager.removeAllCookie();

        webView.loadUrl(postUrl);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (!isFinishing()) {
                    mSpinner.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (url.startsWith(mRedirectUri)) {
                    // the token comes in the fragment part, turn it into a query to parse it
                    String urlTemp = url.replace(mRedirectUri + "#", mRedirectUri + "?");

                    // Example: ".../success.html#refresh_token=abc&x_mailru_vid=42" becomes
                    // ".../success.html?refresh_token=abc&x_mailru_vid=42", so the two lookups
                    // below yield "abc" and "42".
                    Uri uri = Uri.parse(urlTemp);
                    String refresh_token = uri.getQueryParameter("refresh_token");
                    String uid = uri.getQueryParameter("x_mailru_vid");

                    setActivityResultOK(refresh_token, uid);

                    finish();
                }

                // Runs even after finish() above, so the spinner shown for the redirect page is
                // still closed; any exception from dismiss is ignored.
                try {
                    if (mSpinner != null && mSpinner.isShowing()) {
                        mSpinner.dismiss();
                    }
                }
                catch(Exception e) {
                    ;
                }
            }

        });

        setContentView(webView);
    }

    @Override
    public void onDestroy() {
        // Dismissed before the activity goes away so the dialog's window does not outlive it.
        if (mSpinner != null && mSpinner.isShowing()) {
            mSpinner.dismiss();
        }
        super.onDestroy();
    }

}
