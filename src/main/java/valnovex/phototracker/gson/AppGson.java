/*
 * Keeps one shared Gson, created on first use and set up with DateTypeAdapter for Date values,
 * behind a singleton that is also created on first use. get() returns the shared instance and
 * getGson() builds the Gson once. The NoException methods parse and serialize through that Gson
 * and return null instead of throwing. On failure they log the message and stack trace, plus the
 * input text when parsing.
 */
package valnovex.phototracker.gson;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.Date;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.utils.Utils;

public class AppGson {

    //region Private properties
    private static AppGson mAppGson;

    /**
     * Built on the first getGson call and reused by every later call.
     */
    private Gson mGson = null;
    private static final String TAG = "AppGson";
    //endregion

    //region Constructors
    private AppGson() {
    }
    //endregion

    //region Static methods
    public static AppGson get() {
        if( mAppGson == null ) {
            mAppGson = new AppGson();
        }
        return mAppGson;
    }
    //endregion

    //region Public methods
    public Gson getGson() {
        if( Utils.isNull( mGson) ) {
            mGson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
        }
        return mGson;
    }

    //endregion

    public <T> T fromJsonNoException(String data, Class<T> c) {
        // OutOfMemoryError is caught too, so oversized input returns null like malformed JSON, and
        // callers cannot tell either from a JSON null literal.
        try {
            return getGson().fromJson(data, c);
        } catch (Exception | OutOfMemoryError err) {
            Log.e(TAG, err.getMessage() + "\n" + data + "\n" + Debug.getStackTrace(err));
        }
        return null;
    }

    /**
     * This overload takes a Type for generic targets such as a list of some class, which a Class
     * object cannot describe.
     */
    public <T> T fromJsonNoException(String data, Type type) {
        try {
            return getGson().fromJson(data, type);
        } catch (Exception | OutOfMemoryError err) {
            Log.e(TAG, err.getMessage() + "\n" + data + "\n" + Debug.getStackTrace(err));
        }
        return null;
    }

    public  <T> String toJsonNoException(T object) {
        try {
            // get() returns this same instance, since the private constructor allows no other.
            return get().getGson().toJson(object);
        }
        catch (Exception | OutOfMemoryError err) {
            Log.e(TAG, "toJsonNoException: " + err.getMessage() + "\n" + Debug.getStackTrace(err));
        }
        return null;
    }
}
