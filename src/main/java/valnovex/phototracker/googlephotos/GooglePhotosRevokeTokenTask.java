/*
 * Revokes a previous Google Photos refresh token in the background, then notifies
 * OnRevokeCompleted. The callback fires from doInBackground whether or not a token was given. The
 * revoke result is not inspected, so the caller continues even when revoking fails.
 */
package valnovex.phototracker.googlephotos;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class GooglePhotosRevokeTokenTask extends AsyncTaskRunner<LatLng> {

    public interface OnRevokeCompleted {
        void onCompleted();
    }

    OnRevokeCompleted mCallback;
    private Context mContext;
    private String mOldRefreshToken;

    public GooglePhotosRevokeTokenTask(String oldRefreshToken, Context context,
                                       OnRevokeCompleted callback) {
        mOldRefreshToken = oldRefreshToken;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(LatLng... params) {
        GooglePhotos googlePhotos = new GooglePhotos(mContext);
        // A null or blank token skips the network call entirely.
        if (!StringUtils.isNullOrBlank(mOldRefreshToken)) {
            googlePhotos.revoke(mOldRefreshToken);
        }
        if (!Utils.isNull(mCallback)) {
            mCallback.onCompleted();
        }
        return null;
    }

    @Override
    protected void onPostExecute() { }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
