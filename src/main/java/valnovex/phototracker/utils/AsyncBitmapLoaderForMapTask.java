/*
 * Builds small round thumbnails of track photos for the map, but only when the mini-photo setting
 * is on. Thumbnails go into a HashMap keyed by photo file name, which can be passed in and is
 * filled in place, so entries already there are reused rather than rebuilt. A progress view is
 * shown before the work and hidden after it, and the callback is then told the task is done.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.HashMap;
import java.util.List;

import valnovex.phototracker.Settings;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.BitmapUtils.BitmapQuality;

import static valnovex.phototracker.utils.Utils.isNull;

public class AsyncBitmapLoaderForMapTask extends AsyncTaskRunner<Void>
{
    private List<TrackPhoto> mTrackPhotosCopy;
    private HashMap<String, Bitmap> mBitmapHashMap;
    private Context mContext;
    private View mLoadingProgressbar;
    private OnTaskFinished mCallback;

    public AsyncBitmapLoaderForMapTask(List<TrackPhoto> trackPhotosCopy, HashMap<String, Bitmap> bitmapHashMap,
                                       Context context, View loadingProgressbar, OnTaskFinished callback) {
        mTrackPhotosCopy = trackPhotosCopy;
        mBitmapHashMap = bitmapHashMap;
        mContext = context;
        mLoadingProgressbar = loadingProgressbar;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        // Makes sure the loop below has a map to cache into.
        if ( isNull(mBitmapHashMap)) {
            mBitmapHashMap = new HashMap<>();
        }

        boolean showMapPhoto = Settings.get(mContext).isMapMiniPhotos();
        if(showMapPhoto && !isNull(mTrackPhotosCopy)) {
            for (TrackPhoto trackPhoto : mTrackPhotosCopy) {
                // A cached thumbnail for this file name skips the decode; duplicate file names
                // share one entry.
                Bitmap bitmapMiniPhoto = mBitmapHashMap.get(trackPhoto.getPhotoFileName());
                if (isNull(bitmapMiniPhoto)) {
                    // Scales the photo to 60dp (converted to pixels) at the lowest quality, then
                    // crops it to a circle.
                    bitmapMiniPhoto = BitmapUtils.getCircleBitmap(BitmapHandler.get(mContext).getBitmapScaleToSize(trackPhoto, DpToPxAndPxToDpUtils.convertDpToPixel(60), BitmapQuality.VERY_POOR));
                    mBitmapHashMap.put(trackPhoto.getPhotoFileName(), bitmapMiniPhoto);
                }
            }
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        UIUtils.setVisibility(mLoadingProgressbar, true);
    }

    @Override
    protected void onPostExecute()
    {
        UIUtils.setVisibility(mLoadingProgressbar, false);
        if ( isNull( mCallback )) {
            return;
        }
        // Passes null because the thumbnails are delivered through the shared map, not through the
        // callback.
        mCallback.onTaskCompleted(null);
    }

}
