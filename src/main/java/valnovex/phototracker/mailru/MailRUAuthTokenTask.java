/*
 * Exchanges the current user's stored MailRU refresh token for a session key and hands it to an
 * OnMailRUAuthCompleted callback. doInBackground reads the user from CurrentUser, runs MailRU.auth
 * with the token and then reads getSessionKey. The callback gets the key when one comes back, or
 * null when the user has no token. With no current user it returns before calling the callback at
 * all.
 */
package valnovex.phototracker.mailru;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class MailRUAuthTokenTask extends AsyncTaskRunner<LatLng> {

    private Context mContext;
    OnMailRUAuthCompleted mCallback;

    public MailRUAuthTokenTask(Context context, OnMailRUAuthCompleted callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(LatLng... params) {

        User currentUser = CurrentUser.get(mContext).getCurrentUser();
        if( Utils.isNull(currentUser) ) {
            return null;
        }
        MailRU mailru = new MailRU(mContext);
        String refreshToken = currentUser.getMailRURefreshToken();
        // no auth available without a refresh token: the callback gets no key
        if( !StringUtils.isNullOrBlank(refreshToken) ) {
            mailru.auth(refreshToken);
            String sessionKey = mailru.getSessionKey();
            if( !Utils.isNull(sessionKey) ) {
                // The callback runs from doInBackground, not onPostExecute. A failed auth
                // signals nothing.
                mCallback.onCompleted(sessionKey);
            }
        }
        else {
            mCallback.onCompleted(null);
        }

        return null;
    }

    @Override
    protected void onPostExecute() {
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Receives the session key, or null when the user has no stored refresh token.
     */
    public interface OnMailRUAuthCompleted {
        void onCompleted(String key);
    }
}
