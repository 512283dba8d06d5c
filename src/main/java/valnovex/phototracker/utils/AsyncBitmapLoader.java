/*
 * Fetches the bytes at a URL away from the UI, decodes them into a Bitmap, and passes the result
 * to a callback once the task is done.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import static valnovex.phototracker.utils.Utils.isNull;

public class AsyncBitmapLoader extends AsyncTaskRunner<Void>
{
    public AsyncBitmapLoader(String urlBitmap, OnTaskFinished callback) {
        mUrlBitmap = urlBitmap;
        mCallback = callback;
    }

    private String mUrlBitmap;
    private Bitmap mBitmap;
    private Context mContext;
    private OnTaskFinished mCallback;

    @Override
    protected Void doInBackground(Void... params) {
        // A blank URL, a failed fetch or undecodable bytes (BitmapFactory returns null) all leave
        // mBitmap null.
        if( !StringUtils.isNullOrBlank(mUrlBitmap)) {
            byte[] data = UrlUtils.getUrlBytes(mUrlBitmap);
            if( !isNull(data)) {
                mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute()
    {
        if( isNull( mCallback )) {
            return;
        }
        // Failures reach the callback here as a null bitmap.
        mCallback.onTaskCompleted(mBitmap);

    }

    public interface OnTaskFinished {
        void onTaskCompleted(Bitmap bitmap);
        void onTaskFailed(String errorMessage);
    }


}
