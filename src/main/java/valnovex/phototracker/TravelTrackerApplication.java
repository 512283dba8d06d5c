/*
 * Sets up app-wide services when the process starts and shows the access-denied screen whenever
 * the app comes to the foreground while access is denied. onCreate points the backend and donation
 * helpers at URLs taken from Settings, initializes the VK SDK with a token-expiry handler,
 * registers this object for activity lifecycle callbacks and sets the Yandex MapKit key. The
 * lifecycle callbacks keep a count of started activities, and a start that moves the count from 0
 * to 1 counts as a return to the foreground. updateVKAccessToken is a static entry point that the
 * expiry handler also uses to store a VK token on the current user.
 */
package valnovex.phototracker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKTokenExpiredHandler;
import com.yandex.mapkit.MapKitFactory;

import valnovex.phototracker.activity.AccessDeniedActivity;
import valnovex.phototracker.backend.PhotoTrackerBackend;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.firebase.DonationHelper;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class TravelTrackerApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Handed to MapKitFactory.setApiKey from initYandexMap during onCreate.
     */
    private static final String API_YANDEX_KEY = "YOUR_YANDEX_MAPKIT_API_KEY";

    /**
     * Number of activities between onActivityStarted and onActivityStopped; 0 means none is
     * currently started.
     */
    private int activityReferences = 0;
    /**
     * Whether the most recently stopped activity was stopping for a configuration change; it is
     * written only in onActivityStopped.
     */
    private boolean isActivityChangingConfigurations = false;

    //////////////////////////////////////////////////////////////////////////////////////

    VKTokenExpiredHandler mVKTokenExpiredHandler = new VKTokenExpiredHandler() {
        @Override
        public void onTokenExpired() {
            // On expiry the stored token is replaced by an empty string, which is then saved
            // locally and uploaded.
            updateVKAccessToken(StringUtils.EMPTY_STRING, getApplicationContext());
        }
    };


    //////////////////////////////////////////////////////////////////////////////////////

    public static void updateVKAccessToken(String token, Context context) {
        // A null context or no current user makes this a no-op; otherwise the token is set first,
        // then the user is saved locally, then uploaded.
        if (Utils.isNull(context)) {
            return;
        }
        User user = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(user)) {
            return;
        }
        UserHelper.setVKAccessToken(user, token);
        CurrentUser.get(context).saveCurrentUser(user);
        CurrentUser.get(context).uploadCurrentUser();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void attachBaseContext(Context pContext) {
        super.attachBaseContext(pContext);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These run in Application.onCreate, before any activity is created, so later backend and
        // donation calls use the roots from Settings.
        PhotoTrackerBackend.setRestRoot(Settings.get(this).getBackendRestRoot());
        DonationHelper.setDatabaseUrl(Settings.get(this).getDonationDatabaseUrl());
        VK.initialize(this.getApplicationContext());
        VK.addTokenExpiredHandler(mVKTokenExpiredHandler);
        // Registering here is what makes the onActivityStarted and onActivityStopped counters
        // below receive events.
        registerActivityLifecycleCallbacks(this);
        initYandexMap();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {


        ++activityReferences;
        // Example: on a cold launch the first start takes the count from 0 to 1 with the flag
        // false, so the denial check runs. On rotation the old instance stops with the flag set
        // true (1 to 0) and the new one starts (0 to 1), so the check is skipped.
        if (activityReferences == 1 && !isActivityChangingConfigurations) {
            if (!activity.getClass().getName().equals(AccessDeniedActivity.class.getName())) { // important check! Otherwise we will create infinite loop

                Settings settings = Settings.get(getApplicationContext());

                if (settings.isAccessDenied()) {

                    Intent intent = AccessDeniedActivity.newIntent(activity);
                    if (!Utils.isNull(intent)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The flag is recorded before the decrement so that the following start can tell a
        // configuration change from a real return to the foreground.
        isActivityChangingConfigurations = activity.isChangingConfigurations();
        --activityReferences;
        if (activityReferences == 0 && !isActivityChangingConfigurations) {
            if (activity.getClass().getName().equals(AccessDeniedActivity.class.getName())) {

            } else {
                // App enters background
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    ///////////////////////////////////////////////////////////////////////////////////////

    private void initYandexMap() {
        MapKitFactory.setApiKey(API_YANDEX_KEY);
    }
}
