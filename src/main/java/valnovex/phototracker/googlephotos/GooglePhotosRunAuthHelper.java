/*
 * Starts a fresh Google Photos login for the current user. It revokes the stored refresh token,
 * clears it, saves and uploads the user, then opens the OAuth activity for a result. Nothing
 * happens when there is no current user.
 */
package valnovex.phototracker.googlephotos;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class GooglePhotosRunAuthHelper {

    /**
     * Request code that callers match in onActivityResult to recognise the Google Photos auth
     * result.
     */
    public final static int REQUEST_CODE_GOOGLE_PHOTOS_AUTH = 300;

    public static void run(final Activity activity) {
        final User currentUser = CurrentUser.get(activity).getCurrentUser();
        if (Utils.isNull(currentUser)) {
            return;
        }
        GooglePhotosRevokeTokenTask revokeTokenTask = new GooglePhotosRevokeTokenTask(UserHelper.getGooglePhotosRefreshToken(currentUser),
                activity, new GooglePhotosRevokeTokenTask.OnRevokeCompleted() {
            @Override
            public void onCompleted() {
                // The token is cleared before the login starts, so an abandoned login leaves the
                // user with no Google Photos token instead of the revoked one.
                UserHelper.setGooglePhotosRefreshToken(currentUser, StringUtils.EMPTY_STRING);
                CurrentUser.get(activity).saveCurrentUser(currentUser);
                CurrentUser.get(activity).uploadCurrentUser();
                Intent authIntent = OAuth2ActivityGooglePhotos.newIntent(activity);
                activity.startActivityForResult(authIntent, REQUEST_CODE_GOOGLE_PHOTOS_AUTH);
            }
        });
        revokeTokenTask.executeAsync();
    }
}
