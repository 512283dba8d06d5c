/*
 * Looks up places matching a text query through the Nominatim search service, optionally limited
 * to a map rectangle, as an AsyncTaskRunner job. doInBackground checks the context and
 * connectivity, builds the request URL from Settings, the current user and the bounds, fetches the
 * JSON and parses it with Gson into MapPlaceInfo objects. The outcome is stored in mPlaces and
 * handed to the listener in onPostExecute; onCancelled reports cancellation instead.
 */
package valnovex.phototracker.nominatim;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.MapPlaceInfo;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UrlUtils;
import valnovex.phototracker.utils.Utils;

public class SearchMapPlacesTask extends AsyncTaskRunner<Void> {

    /**
     * Default of the Settings address (key "nominatim_url") that each request starts from.
     */
    public static final String URL_REST = "https://nominatim.openstreetmap.org/search";

    private String mSearchString;
    private LatLng mMinPoint;
    private LatLng mMaxPoint;
    /**
     * Held weakly so that a pending search does not keep a context alive; if the context has been
     * collected, the search is skipped.
     */
    private final WeakReference<Context> mWeakContext;
    /**
     * Written in doInBackground and read in onPostExecute. It stays null when there is no context,
     * no connection, a failure or no matches.
     */
    private List<MapPlaceInfo> mPlaces;

    private final OnSearchMapPlacesTaskCompleted mListener;

    public SearchMapPlacesTask(String searchString,
                               LatLng minPoint, LatLng maxPoint,
                               Context context,
                               OnSearchMapPlacesTaskCompleted listener) {
        mSearchString = searchString;
        mMinPoint = minPoint;
        mMaxPoint = maxPoint;
        mWeakContext = new WeakReference<>(context);
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) throws InterruptedException {
        Context context = mWeakContext.get();
        if (Utils.isNull(context))
            return null;

        // check online
        if (!ConnectivityStatus.isConnected(context))
            return null;

        checkInterrupted();

        // Cleared first so that a failed or empty search reports null rather than an earlier list.
        mPlaces = null;
        final List<MapPlaceInfo> result = searchPlaces(mSearchString, mMinPoint, mMaxPoint, context);
        if (!Utils.isNull(result) && result.size() > 0) {
            mPlaces = result;
        }

        return null;
    }

    @Override
    protected void onPostExecute() {
        // The listener must accept null, which stands for every kind of empty outcome.
        mListener.onTaskCompleted(mPlaces);
    }

    @Override
    protected void onCancelled() {
        mListener.onTaskCancelled();
    }

    /**
     * Returns null for a blank response or an empty parsed list. If any exception or
     * OutOfMemoryError occurs, the error is logged and the empty list created at the start is
     * returned, which doInBackground then treats as no result.
     */
    private List<MapPlaceInfo> searchPlaces(String searchString, LatLng minPoint, LatLng maxPoint, Context context) {
        List<MapPlaceInfo> result = null;
        try {
            result = new ArrayList<>();
            String url = buildUrl(searchString, minPoint, maxPoint, context);
            String jsonString = UrlUtils.getUrlString(url);
            if (StringUtils.isNullOrBlank(jsonString))
                return null;
            Gson gson = AppGson.get().getGson();
            // The anonymous TypeToken subclass captures the full generic type, so Gson builds
            // MapPlaceInfo elements instead of generic maps.
            Type listType = new TypeToken<ArrayList<MapPlaceInfo>>() {}.getType();
            result = gson.fromJson(jsonString, listType);
            if (ListUtils.isEmpty(result))
                return null;
        } catch (Exception | OutOfMemoryError e) {
            Log.e("AsyncTaskRunner", "searchPlaces: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return result;
    }

    /**
     * Example: query "cafe", min corner latitude 50.0 and longitude 30.0, max corner latitude 50.5
     * and longitude 30.7, device language "de". This yields format=jsonv2, q=cafe, accept-language
     * "de, en", limit=20, then email if a user is signed in, viewbox 30.0,50.0,30.7,50.5 and
     * bounded=1. Uri.Builder percent-encodes each value.
     */
    private static String buildUrl(String searchString, LatLng minPoint, LatLng maxPoint, Context context) {
        Uri.Builder builder = Uri.parse(Settings.get(context).getNominatimUrl()).buildUpon()
                .appendQueryParameter("format", "jsonv2")
                .appendQueryParameter("q", searchString)
                .appendQueryParameter("accept-language", Locale.getDefault().getLanguage() + ", en")
                .appendQueryParameter("limit", "20") // limits number of returned results
                ;

        // put email of the current user to parameter of request
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (!Utils.isNull(currentUser)) {
            builder.appendQueryParameter("email",
                    StringUtils.coalesce(currentUser.getEmail(), currentUser.getGoogleEmail()));
        }

        // Both corners are needed. If either is missing, no viewbox is sent and bounded=0 lets
        // results come from anywhere.
        if (!Utils.isNull(minPoint) && !Utils.isNull(maxPoint)) {
            String viewBox = minPoint.longitude + "," + minPoint.latitude + "," + maxPoint.longitude + "," + maxPoint.latitude;
            builder.appendQueryParameter("viewbox", viewBox); // One preferred area to find search results
            builder.appendQueryParameter("bounded", "1"); // restrict search results in the view box
        } else {
            builder.appendQueryParameter("bounded", "0"); // do not restrict search results in the view box
        }
        return builder.build().toString();
    }
}
