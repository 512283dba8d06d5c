/*
 * Runs the RunKeeper OAuth2 sign-in inside a WebView and returns the token reply to the caller.
 * onCreate loads the authorization page and watches each navigation; when the page moves to the
 * redirect address, the code from its query goes to requestToken, which POSTs it to the token
 * endpoint in the background. A 200 reply becomes the activity's result; every other outcome
 * closes it with no result. onCreate sets mAuthUrl, which requestToken's background step reads, so
 * the order onCreate, then redirect, then exchange is needed.
 */
package valnovex.phototracker.export.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UrlUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Signs in to RunKeeper with OAuth2 in a WebView: the authorization page sends the browser to
 * REDIRECT_URI with a code, which is exchanged for a token. The token reply is returned as the
 * JSON text of the "auth_config" extra, as SettingsFragment reads it.
 */
public class OAuth2Activity extends AppCompatActivity {

    private static final String TAG = "OAuth2Activity";
    /**
     * Key of the result extra, holding the token endpoint's reply body as text.
     */
    public static final String EXTRA_AUTH_CONFIG = "auth_config";
    private static final String CLIENT_ID = "YOUR_RUNKEEPER_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_RUNKEEPER_CLIENT_SECRET";
    /**
     * Only page loads whose URL starts with this value are intercepted. The same value goes in
     * both the authorize and the token request, since OAuth2 wants them to match.
     */
    private static final String REDIRECT_URI = "http://127.0.0.1:8080/auth/runkeeper/callback";

    /**
     * Set in onCreate and read later by requestToken's background step.
     */
    private String mAuthUrl;

    /**
     * Returns null for a null activity, so the caller has to check before starting it.
     */
    public static Intent newIntent(FragmentActivity activity) {
        if (Utils.isNull(activity))
            return null;
        return new Intent(activity, OAuth2Activity.class);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuthUrl = Settings.get(this).getRunkeeperAuthUrl();
        WebView webView = new WebView(this);
        // The sign-in page needs JavaScript to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any address other than the redirect is left to the WebView to load.
                if (!url.startsWith(REDIRECT_URI))
                    return false;
                String code = Uri.parse(url).getQueryParameter("code");
                // A redirect without a code, as when access is refused, closes the activity with
                // no result set, which the caller receives as RESULT_CANCELED.
                if (StringUtils.isNullOrBlank(code)) {
                    finish();
                } else {
                    requestToken(code);
                }
                // True keeps the WebView from loading the redirect address itself.
                return true;
            }
        });
        // Asks for an authorization code; both values are encoded so their characters survive in
        // the query.
        webView.loadUrl(mAuthUrl + "/apps/authorize?client_id=" + SyncHelper.URLEncode(CLIENT_ID)
                + "&response_type=code&redirect_uri=" + SyncHelper.URLEncode(REDIRECT_URI));
        setContentView(webView);
    }

    /**
     * The token reply is handed back as it came. A failed exchange closes the activity with no
     * result.
     */
    private void requestToken(final String code) {
        new AsyncTaskRunner<Void>() {
            // Stays null unless the token endpoint answers 200, and onPostExecute uses that to
            // tell success from failure.
            private String mReply;

            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    // Every value is form-encoded on its own, so characters in the code such as
                    // '&' or '=' cannot break the body.
                    String form = "grant_type=authorization_code&code=" + SyncHelper.URLEncode(code)
                            + "&client_id=" + SyncHelper.URLEncode(CLIENT_ID)
                            + "&client_secret=" + SyncHelper.URLEncode(CLIENT_SECRET)
                            + "&redirect_uri=" + SyncHelper.URLEncode(REDIRECT_URI);
                    connection = (HttpURLConnection) new URL(mAuthUrl + "/apps/token").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(form.getBytes(StandardCharsets.UTF_8));
                    }
                    // Only a 200 reply is read; any other code, or an exception, leaves mReply
                    // null.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                        mReply = UrlUtils.getStringFromStream(new java.io.InputStreamReader(connection.getInputStream()));
                } catch (Exception ex) {
                    Log.e(TAG, "requestToken: " + ex.getMessage());
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute() {
                // A null or blank reply sets no result, so the caller sees RESULT_CANCELED and
                // gets no extra.
                if (!StringUtils.isNullOrBlank(mReply)) {
                    Intent result = new Intent();
                    result.putExtra(EXTRA_AUTH_CONFIG, mReply);
                    setResult(Activity.RESULT_OK, result);
                }
                // Runs on success and on failure alike, so the sign-in screen never stays open
                // after the exchange.
                finish();
            }
        }.executeAsync();
    }
}
