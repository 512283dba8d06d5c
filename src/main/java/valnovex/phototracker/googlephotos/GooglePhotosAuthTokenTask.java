/*
 * Exchanges an authorization code for a Google Photos refresh token in a background task and
 * reports the result through OnAuthCompleted. doInBackground builds a GooglePhotos client, sets
 * the code and calls auth. The callback is invoked directly from doInBackground, and onPostExecute
 * does nothing.
 */
package valnovex.phototracker.googlephotos;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class GooglePhotosAuthTokenTask extends AsyncTaskRunner<LatLng> {

    public interface OnAuthCompleted {
        void onCompleted(String refreshToken);
        void onFailed(String errorMessage);
    }

    OnAuthCompleted mCallback;
    private Context mContext;
    private String mCode;

    public GooglePhotosAuthTokenTask(String code, Context context,
                                     OnAuthCompleted callback) {
        mCode = code;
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
        googlePhotos.setCode(mCode);
        // A failed auth and a successful auth without a refresh token both end in onFailed, with
        // the coalesce of the client's error description and the localized invalid-refresh-token
        // text. Each run that returns normally calls exactly one callback.
        if (!googlePhotos.auth()) {
            mCallback.onFailed(StringUtils.coalesce(googlePhotos.getErrorDescription(),
                    mContext.getString(R.string.google_photos_invalid_refresh_token)));
            return null;
        }
        String refreshToken = googlePhotos.getRefreshToken();
        if (!Utils.isNull(refreshToken)) {
            mCallback.onCompleted(refreshToken);
        } else {
            mCallback.onFailed(StringUtils.coalesce(googlePhotos.getErrorDescription(),
                    mContext.getString(R.string.google_photos_invalid_refresh_token)));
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
