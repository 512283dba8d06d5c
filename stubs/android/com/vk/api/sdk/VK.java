// Stand-in for the VK Android SDK class com.vk.api.sdk.VK, not served here: VK sign-in is a plain
// stand-in, and API calls go over HTTP to the API root VKApiManager reads from the settings.
package com.vk.api.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.internal.ApiCommand;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs API commands and sign-in on one single-thread executor and posts results back on the main
 * thread; execute builds each VKApiManager from the context that initialize kept.
 */
public class VK {

    private static final String TAG = "VK";

    private static final String API_VERSION = "5.131";

    private static volatile Context sContext;
    private static final List<VKTokenExpiredHandler> sTokenExpiredHandlers = new CopyOnWriteArrayList<>();
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private VK() {
    }

    /** Keeps the application context, used to read the settings and the files to upload. */
    public static void initialize(Context context) {
        sContext = context == null ? null : context.getApplicationContext();
    }

    public static void addTokenExpiredHandler(VKTokenExpiredHandler handler) {
        if (handler != null)
            sTokenExpiredHandlers.add(handler);
    }

    public static String getApiVersion() {
        return API_VERSION;
    }

    /** Tells the token-expired handlers, on the main thread. */
    static void notifyTokenExpired() {
        sMainHandler.post(() -> {
            for (VKTokenExpiredHandler handler : sTokenExpiredHandlers)
                handler.onTokenExpired();
        });
    }

    /**
     * Runs the request or command on a background thread and calls back success or fail on the
     * main thread.
     */
    public static <T> void execute(ApiCommand<T> request, VKApiCallback<? super T> callback) {
        final VKApiManager manager = new VKApiManager(sContext);
        sExecutor.execute(() -> {
            try {
                final T result = request.execute(manager);
                if (callback != null)
                    sMainHandler.post(() -> callback.success(result));
            } catch (Exception e) {
                Log.e(TAG, "execute: " + e.getMessage(), e);
                if (callback != null)
                    sMainHandler.post(() -> callback.fail(e));
            }
        });
    }

    /**
     * Plain stand-in for the VK sign-in screen: launching asks the sign-in page under the API root
     * (GET /authorize, which grants at once and redirects to REDIRECT_URI#access_token=...), saves
     * the token (setting "vk_access_token") and answers Success with it, or Failed without one.
     */
    private static final String REDIRECT_URI = "https://oauth.vk.com/blank.html";

    private static void signIn(Context context, Collection<VKScope> scopes) {
        HttpURLConnection connection = null;
        try {
            StringBuilder scope = new StringBuilder();
            for (VKScope s : scopes)
                scope.append(scope.length() == 0 ? "" : ",").append(s.name().toLowerCase(Locale.ROOT));
            connection = (HttpURLConnection) new URL(new VKApiManager(context).getApiRoot() + "/authorize?redirect_uri="
                    + Uri.encode(REDIRECT_URI) + "&scope=" + scope + "&response_type=token&v=" + API_VERSION).openConnection();
            connection.setInstanceFollowRedirects(false);
            String location = connection.getHeaderField("Location");
            String token = location == null ? null : Uri.parse(location.replace('#', '?')).getQueryParameter("access_token");
            if (token != null)
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString(VKApiManager.SETTING_ACCESS_TOKEN, token).commit();
        } catch (Exception e) {
            Log.e(TAG, "signIn: " + e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    public static ActivityResultLauncher<Collection<VKScope>> login(ComponentActivity activity,
                                                                    ActivityResultCallback<VKAuthenticationResult> callback) {
        final Context context = activity.getApplicationContext();
        final ActivityResultContract<Collection<VKScope>, VKAuthenticationResult> contract =
                new ActivityResultContract<Collection<VKScope>, VKAuthenticationResult>() {
                    @Override
                    public Intent createIntent(Context c, Collection<VKScope> scopes) {
                        return new Intent();
                    }

                    @Override
                    public VKAuthenticationResult parseResult(int resultCode, Intent intent) {
                        String token = VKApiManager.getSavedToken(context);
                        return token == null ? new VKAuthenticationResult.Failed()
                                : new VKAuthenticationResult.Success(new VKAccessToken(token));
                    }
                };
        // Unlike the library, login registers nothing with the activity, the launcher opens no
        // sign-in screen, launch ignores its options and unregister does nothing.
        return new ActivityResultLauncher<Collection<VKScope>>() {
            @Override
            public void launch(Collection<VKScope> scopes, ActivityOptionsCompat options) {
                // Sign-in shares the executor with execute, so it waits behind any queued API
                // calls.
                sExecutor.execute(() -> {
                    signIn(context, scopes);
                    final VKAuthenticationResult result = contract.parseResult(0, null);
                    sMainHandler.post(() -> callback.onActivityResult(result));
                });
            }

            @Override
            public void unregister() {
            }

            @Override
            public ActivityResultContract<Collection<VKScope>, ?> getContract() {
                return contract;
            }
        };
    }
}
