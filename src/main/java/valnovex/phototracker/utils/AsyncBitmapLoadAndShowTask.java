/*
 * Loads the bitmap of a TrackPhoto away from the UI and then shows it in an ImageView, with an
 * optional loading panel visible while it works. The image view, loading panel and context are
 * held through weak references. The bitmap that doInBackground loads is kept in mResultBitmap for
 * onPostExecute to show. onPostExecute then sets the zoom of a TouchImageView, tags the view with
 * the photo's file name, and tells the callback whether a restore of a shared photo failed.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.utils.BitmapUtils.BitmapQuality;

import static valnovex.phototracker.utils.UIUtils.setVisibility;
import static valnovex.phototracker.utils.Utils.isNull;

public class AsyncBitmapLoadAndShowTask extends AsyncTaskRunner<Void>
{
    private TrackPhoto mTrackPhoto;
    private WeakReference<ImageView> mWeakImageView; // weak ref prevents Activity leaks
    private WeakReference<ViewGroup> mWeakLoadingPanel; // weak ref prevents Activity leaks
    private int mScaleWidth;
    private int mScaleWidthPortrait;
    private WeakReference<Context> mWeakContext; // weak ref prevents Activity leaks
    private Bitmap mResultBitmap;
    private BitmapQuality mBitmapQuality;
    private OnTaskFinished mCallback;

    /**
     * Uses the same width for both orientations.
     */
    public AsyncBitmapLoadAndShowTask(TrackPhoto trackPhoto, BitmapQuality bitmapQuality, ImageView imageView, int scaleWidth,
                                      Context context, ViewGroup weakLoadingPanel, OnTaskFinished callback) {
       this(trackPhoto, bitmapQuality, imageView, scaleWidth, scaleWidth, context, weakLoadingPanel, callback );
    }

    public AsyncBitmapLoadAndShowTask(TrackPhoto trackPhoto, BitmapQuality bitmapQuality, ImageView imageView,
                                      int scaleWidth, int scaleWidthPortrait,
                                      Context context, ViewGroup weakLoadingPanel, OnTaskFinished callback) {
        mTrackPhoto = trackPhoto;
        mBitmapQuality = bitmapQuality;
        mScaleWidth = scaleWidth;
        mScaleWidthPortrait = scaleWidthPortrait;
        mWeakContext = new WeakReference<Context>(context);
        mWeakImageView = new WeakReference<ImageView>(imageView);
        mWeakLoadingPanel = new WeakReference<ViewGroup>(weakLoadingPanel);
        mCallback = callback;

    }

    @Override
    protected Void doInBackground(Void... params)
    {
        if (isNull(mTrackPhoto) || isNull(mWeakContext)) {
            return null;
        }
        Context context = mWeakContext.get();
        if(isNull(context)) {
            return null;
        }
        ImageView imageView = mWeakImageView.get();
        // A non-zero scale width needs the view to pick a loading path, so the load is skipped
        // once the view is gone; with zero width the view is not needed.
        if (mScaleWidth != 0 && isNull(imageView)) {
            return null;
        }
        // Zero width or a TouchImageView gets the bitmap unscaled, since TouchImageView is zoomed
        // in onPostExecute; any other view gets a bitmap scaled to fit the given landscape and
        // portrait widths.
        mResultBitmap = mScaleWidth == 0
                ? BitmapHandler.get(context).getBitmap(mTrackPhoto, mBitmapQuality)
                : (imageView.getClass().equals(TouchImageView.class)
                    ? BitmapHandler.get(context).getBitmap(mTrackPhoto, mBitmapQuality)
                    : BitmapHandler.get(context).getBitmapScaleToFitWidth(mTrackPhoto, mScaleWidth, mScaleWidthPortrait, mBitmapQuality));
        return null;
    }

    @Override
    protected void onPreExecute()
    {
        if (!isNull(mWeakLoadingPanel)) {
            final ViewGroup loadingPanel = mWeakLoadingPanel.get();
            // The panel and the image are only shown when there is a photo to load.
            setVisibility(loadingPanel, !isNull(mTrackPhoto));
            if( !isNull(loadingPanel)) {
                // Clears the panel's tag before the load starts.
                loadingPanel.setTag(null);
            }
        }
        if (!isNull(mWeakImageView)) {
            setVisibility(mWeakImageView.get(), !isNull(mTrackPhoto));
        }
    }

    @Override
    protected void onPostExecute()
    {
        if ( !isNull(mWeakLoadingPanel)) {
            setVisibility(mWeakLoadingPanel.get(), false);
        }
        if(!isNull(mWeakImageView)) {
            final ImageView imageView = mWeakImageView.get();
            setVisibility(imageView, true);
            if( !isNull(imageView)) {
                imageView.setImageBitmap(mResultBitmap);

                if(imageView instanceof TouchImageView && !isNull(mResultBitmap) ) {
                    // For example, a scale width of 1080 and a bitmap 540 wide give a ratio of 2,
                    // so the view starts zoomed 2x and can't zoom out past that; a 2000-wide
                    // bitmap gives 0.54, so zoom stays at 1. A zero scale width gives 0, which
                    // also means zoom 1.
                    float ratio = (float)mScaleWidth/mResultBitmap.getWidth();
                    if (ratio > 1){
                        ((TouchImageView) imageView).setMinZoom(ratio);
                        ((TouchImageView) imageView).setZoom(ratio);
                    } else {
                        ((TouchImageView) imageView).setMinZoom(1.0f);
                        ((TouchImageView) imageView).setZoom(1.0f);
                    }
                }

                // The tag records which photo the view now shows, or null when there was none.
                imageView.setTag(isNull(mTrackPhoto) ? null : mTrackPhoto.getPhotoFileName());
            }
        }
        if(!isNull(mCallback)) {
            // Reports a failed restore only when no bitmap was produced for a photo that has a
            // non-blank share token.
            boolean restoreFailed = isNull(mResultBitmap) && !isNull(mTrackPhoto) && !StringUtils.isNullOrBlank(mTrackPhoto.getGooglePhotosShareToken());
            mCallback.onCompleted(restoreFailed);
        }
    }

    public interface OnTaskFinished {
        void onCompleted(boolean restoreFailed);
    }

}
