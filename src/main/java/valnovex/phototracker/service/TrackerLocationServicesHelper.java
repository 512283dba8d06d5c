package valnovex.phototracker.service;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Static helpers around the system LocationManager: whether location services are on, the last
 * known fix with update registration, and unregistration.
 */
public class TrackerLocationServicesHelper {

    private static final String TAG = "TrackerLocationServices";

    /**
     * Minimal time between the updates a listener gets from getCurrentGPSLocation, in ms.
     */
    private static final long MIN_UPDATE_TIME = 1000L;

    /**
     * Minimal distance between the updates a listener gets from getCurrentGPSLocation, in m.
     */
    private static final float MIN_UPDATE_DISTANCE = 0.0f;

    /**
     * Returns whether the GPS or the network provider is on. When both are off and ask is true,
     * an Activity context shows a dialog whose OK opens the system location settings.
     */
    public static boolean checkLocationServices(Context context, boolean ask) {
        if (Utils.isNull(context)) {
            return false;
        }

        LocationManager locationManager = getLocationManager(context);
        if (Utils.isNull(locationManager)) {
            return false;
        }

        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Log.e(TAG, "checkLocationServices: " + e.getMessage());
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Log.e(TAG, "checkLocationServices: " + e.getMessage());
        }

        if (gpsEnabled || networkEnabled) {
            return true;
        }

        if (ask && context instanceof Activity && !((Activity) context).isFinishing()) {
            final Context dialogContext = context;
            MessageUtils.showMessageBox(R.string.location_services_off_title,
                    R.string.location_services_off_message,
                    R.string.location_services_settings_button,
                    R.string.dialog_button_cancel,
                    dialogContext, new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String newValue) {
                            openLocationSettings(dialogContext);
                        }

                        @Override
                        public void onCancelPressed() {

                        }
                    });
        }
        return false;
    }

    private static void openLocationSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "openLocationSettings: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Returns the newest last known fix of the GPS or network provider (null when there is none
     * or location permission is missing) and registers the listener for GPS updates on the main
     * looper. Registering the same listener again replaces its earlier registration.
     */
    public static Location getCurrentGPSLocation(Context context, LocationListener listener) {
        if (Utils.isNull(context)) {
            return null;
        }
        if (!hasLocationPermission(context)) {
            return null;
        }

        LocationManager locationManager = getLocationManager(context);
        if (Utils.isNull(locationManager)) {
            return null;
        }

        Location result = null;
        try {
            Location gpsLocation = null;
            try {
                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException e) {
                Log.e(TAG, "getCurrentGPSLocation: " + e.getMessage());
            }
            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            result = gpsLocation;
            // The network fix is taken only when it is newer than the GPS one.
            if (Utils.isNull(result)
                    || (!Utils.isNull(networkLocation) && networkLocation.getTime() > result.getTime())) {
                result = networkLocation;
            }

            if (!Utils.isNull(listener)) {
                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, listener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "getCurrentGPSLocation: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "getCurrentGPSLocation: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return result;
    }

    /**
     * Stops the updates registered for the listener.
     */
    public static void turnOffGPSLocation(Context context, LocationListener listener) {
        if (Utils.isNullVarArgs(context, listener)) {
            return;
        }
        LocationManager locationManager = getLocationManager(context);
        if (Utils.isNull(locationManager)) {
            return;
        }
        try {
            locationManager.removeUpdates(listener);
        } catch (Exception e) {
            Log.e(TAG, "turnOffGPSLocation: " + e.getMessage());
        }
    }

    /**
     * Whether the fine or the coarse location permission is granted. Nothing is asked.
     */
    static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
