/*
 * Base class for settings helpers that read and write typed values in the app's default
 * SharedPreferences and read typed values from app resources. Subclasses pass a context once and
 * then use the protected getters and setters with their own keys. Each preference getter catches
 * any failure, logs it with a stack trace and returns the caller's default, so a bad stored value
 * never escapes as an exception. Each setter writes one key through apply().
 */
package valnovex.phototracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import valnovex.phototracker.utils.StringUtils;

@SuppressWarnings("UnusedReturnValue")
public class BaseSettings {

    private static final String TAG = "BaseSettings";

    protected Context getContext() {
        return mContext;
    }

    private Context mContext;

    protected BaseSettings(Context context) {
        // Only the application context is kept, so every preference and resource lookup goes
        // through the app-wide context rather than the one the caller passed in.
        mContext = context.getApplicationContext();
    }

    /**
     * A key stored under another type makes SharedPreferences throw ClassCastException; it is
     * caught here and defValue is returned instead.
     */
    protected boolean getBoolean(final String preferenceKey, boolean defValue) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(preferenceKey, defValue);
        }
        catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(ex));
        }
        return defValue;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
     * get right after this call already sees the new value.
     */
    protected void setBoolean(String preferenceKey, boolean value){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(preferenceKey, value);
        editor.apply();
    }

    /**
     * Resource getters read compiled values rather than preferences and have no fallback: an
     * unknown id throws Resources.NotFoundException to the caller.
     */
    protected boolean getResourceBoolean(int boolResId) {
        return getContext().getResources().getBoolean(boolResId);
    }

    protected int getInt(final String preferenceKey, int defValue) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(preferenceKey, defValue);
        }
        catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(ex));
        }
        return defValue;
    }

    protected void setInt(String preferenceKey, int value){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(preferenceKey, value);
        editor.apply();
    }

    protected int getResourceInt(int intResId) {
        return getContext().getResources().getInteger(intResId);
    }

    protected long getLong(final String preferenceKey, long defValue) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(mContext).getLong(preferenceKey, defValue);
        }
        catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(ex));
        }
        return defValue;
    }

    protected void setLong(String preferenceKey, long value){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(preferenceKey, value);
        editor.apply();
    }

    /**
     * Unlike the other getters, this one returns the default inside the catch block; the result is
     * the same.
     */
    protected String getString(final String preferenceKey, final String defValue) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(mContext).getString(preferenceKey, defValue);
        }
        catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(ex));
            return defValue;
        }
    }

    /**
     * A missing key reads as an empty string, never null, unless the key was stored with a null
     * value.
     */
    protected String getString(final String preferenceKey) {
        return getString(preferenceKey, StringUtils.EMPTY_STRING);
    }

    protected void setString(String preferenceKey, String value){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(preferenceKey, value);
        editor.apply();
    }

    protected String getResourceString(int stringResId) {
        return getContext().getString(stringResId);
    }

    protected int getResourceColor(int colorResId) {
        return ContextCompat.getColor(mContext, colorResId);
    }

}
