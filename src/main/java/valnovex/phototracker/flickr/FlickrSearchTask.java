/*
 * Runs a Flickr photo search for a map area in the background and passes the result to a listener.
 * The caller passes two corners, and the search result is stored in mPhotos. onPostExecute then
 * hands mPhotos to the listener, and onCancelled reports the cancellation instead.
 */
package valnovex.phototracker.flickr;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.List;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.Utils;

public class FlickrSearchTask extends AsyncTaskRunner<LatLng> {

    private List<FlickrPhoto>       mPhotos;
    /**
     * Held weakly, so a pending search does not keep an Activity or other Context from being
     * garbage collected.
     */
    private final WeakReference<Context> mWeakContext;
    private final OnFlickrSearchTaskCompleted   mListener;

    public FlickrSearchTask(Context context, OnFlickrSearchTaskCompleted listener) {
        mWeakContext = new WeakReference<Context>(context);
        mListener = listener;
    }

    @Override
    protected Void doInBackground(LatLng... params) throws InterruptedException {

        Context context = mWeakContext.get();
        // On this return and the no-connection return below, mPhotos keeps its previous value,
        // which is null for a new task.
        if( Utils.isNull(context) ) return null;

        if (!ConnectivityStatus.isConnected( context ))
            return null;

        checkInterrupted();

        // The caller must pass at least two corners in the order min, then max; with fewer,
        // indexing throws.
        final LatLng min = params[0];
        final LatLng max = params[1];

        // Cleared first so an empty or null search result leaves the listener with null rather
        // than a stale list.
        mPhotos = null;
        List<FlickrPhoto> photos = (new Flickr(context)).searchPhotos(min, max, context);
        if (!Utils.isNull(photos)) {
            if (photos.size() > 0) {
                mPhotos = photos;
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute() {

        // May deliver null, so the listener must handle the no-photos case.
        mListener.onTaskCompleted(mPhotos);
    }

    @Override
    protected void onCancelled() {
        mListener.onTaskCancelled();
    }

}
