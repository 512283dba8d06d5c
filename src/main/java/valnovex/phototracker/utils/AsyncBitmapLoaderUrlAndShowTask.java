/*
 * Loads a bitmap from a URL away from the UI and shows it in an ImageView, hiding the loading
 * panel when finished. The view's tag is cleared before the load and set to the URL afterwards, so
 * it names the URL the view shows. For a TouchImageView the image is loaded unscaled and zoom is
 * set from the ratio of the scale width to the bitmap width; other views get a bitmap scaled to
 * fit the width. The callback is told when the image has been placed.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import static valnovex.phototracker.utils.UIUtils.setVisibility;
import static valnovex.phototracker.utils.Utils.isNull;

public class AsyncBitmapLoaderUrlAndShowTask extends AsyncTaskRunner<Void>
{
    /**
     * Uses the same width for both orientations.
     */
    public AsyncBitmapLoaderUrlAndShowTask(String url, ImageView imageView, int scaleWidth, Context context, ViewGroup loadingPanel, OnTaskFinished callback) {
        mUrl = url;
        mImageView = imageView;
        mScaleWidth = scaleWidth;
        mScaleWidthPortrait = scaleWidth;
        mContext = context;
        mLoadingPanel = loadingPanel;
        mCallback = callback;
    }

    public AsyncBitmapLoaderUrlAndShowTask(String url, ImageView imageView,
                                           int scaleWidth, int scaleWidthPortrait,
                                           Context context, ViewGroup loadingPanel, OnTaskFinished callback) {
        mUrl = url;
        mImageView = imageView;
        mScaleWidth = scaleWidth;
        mScaleWidthPortrait = scaleWidthPortrait;
        mContext = context;
        mLoadingPanel = loadingPanel;
        mCallback = callback;
    }

    private String mUrl;
    private Bitmap mResultBitmap;
    private ImageView mImageView;
    private int mScaleWidth;
    private int mScaleWidthPortrait;
    private ViewGroup mLoadingPanel;
    private Context mContext;
    public interface OnTaskFinished {
        void onCompleted();
    }
    OnTaskFinished mCallback;

    @Override
    protected Void doInBackground(Void... params)
    {
        // A blank URL leaves mResultBitmap null, so onPostExecute puts a null bitmap in the view.
        if ( StringUtils.isNullOrBlank(mUrl)) {
            return null;
        }
        // Zero width, or a view whose class is exactly TouchImageView, loads the original;
        // otherwise it is scaled to fit the landscape and portrait widths.
        mResultBitmap = mScaleWidth == 0
                ? BitmapHandler.get(mContext).getBitmapOriginalByURL(mUrl)
                : (mImageView.getClass().equals(TouchImageView.class)
                        ? BitmapHandler.get(mContext).getBitmapOriginalByURL(mUrl)
                        : BitmapHandler.get(mContext).getBitmapScaleToFitWidth(mUrl, mScaleWidth, mScaleWidthPortrait));
        return null;
    }

    @Override
    protected void onPreExecute()
    {
        if( mLoadingPanel!= null) {
            // The panel is only shown when there is a URL to load.
            setVisibility(mLoadingPanel, !StringUtils.isNullOrBlank(mUrl));
        }
        // The tag stays null while the load is under way.
        mImageView.setTag(null);
    }

    @Override
    protected void onPostExecute()
    {
        if( !isNull(mLoadingPanel) ) {
            mLoadingPanel.setVisibility(View.GONE);
        }
        mImageView.setImageBitmap(mResultBitmap);

        // Only the exact TouchImageView class gets zoom set; for example width 1080 and a 540-wide
        // bitmap give ratio 2, so zoom and minimum zoom become 2, while ratios of 1 or below reset
        // both to 1.
        if(mImageView.getClass().equals(TouchImageView.class) && !isNull(mResultBitmap) ) {
            float ratio = (float)mScaleWidth/mResultBitmap.getWidth();
            if (ratio > 1){
                ((TouchImageView) mImageView).setMinZoom(ratio);
                ((TouchImageView) mImageView).setZoom(ratio);
            } else {
                ((TouchImageView) mImageView).setMinZoom(1.0f);
                ((TouchImageView) mImageView).setZoom(1.0f);
            }
        }

        mImageView.setTag(mUrl);
        if(!isNull(mCallback)) {
            mCallback.onCompleted();
        }

    }
}
