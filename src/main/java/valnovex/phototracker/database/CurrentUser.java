/*
 * Keeps one shared cache of the logged-in user, found through the access token stored in Settings
 * and loaded from UserDbHelper. Reads rebuild the cache whenever it is empty. Because setUser also
 * clears the decoded avatar bitmap, a change of user always forces the avatar to be read again.
 * Saving writes the user row and its token and then reloads. Uploading sends the user to the
 * backend and copies the returned show-adds flag back into the local record.
 */
package valnovex.phototracker.database;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.UUID;

import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.UserAvatarOperation;
import valnovex.phototracker.backend.UserOperation;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class CurrentUser {

    private User mUser = null;
    private Bitmap mUserAvatarBitmap = null;
    private Context mContext;

    /**
     * Shared instance, created on the first call to get.
     */
    private static CurrentUser mCurrentUser = null;

    private CurrentUser(Context context)
    {
        // The application context is held rather than the caller's, so the shared instance keeps
        // no activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Later calls return the existing instance and ignore the context they pass.
     */
    public static CurrentUser get(Context context)
    {
        if (mCurrentUser == null) {
            mCurrentUser = new CurrentUser(context);
        }
        return mCurrentUser;
    }

    /**
     * Returns the cached user if there is one. Otherwise it looks the user up by the stored token,
     * and returns null when the token is blank or no row matches.
     */
    public User getCurrentUser()
    {
        if (!Utils.isNull(getUser())) {
            return getUser();
        }

        setUser(null);
        String accessTokenString = Settings.get(mContext).getPhotoTrackerAccessToken();
        if (!StringUtils.isNullOrBlank(accessTokenString)) {
            // The stored token must be a UUID string, because UUID.fromString throws on anything
            // else.
            setUser(UserDbHelper.get(mContext).getUserByAccessToken(UUID.fromString(accessTokenString)));
            readAvatarBitmap();
        }
        return getUser();
    }

    /**
     * Decodes the avatar data of the current user into the bitmap cache, and does nothing when no
     * user is loaded.
     */
    private void readAvatarBitmap(){
        if (Utils.isNull(getUser())) {
            return;
        }
        Bitmap bitmapAvatar = BitmapUtils.getBitmap(getUser().getAvatarBitmap());
        setUserAvatarBitmap(bitmapAvatar);
    }

    /**
     * When no stored row has this user's access token, the user is deleted and then inserted;
     * otherwise the existing row is updated. A null user clears the stored token instead.
     */
    public void saveCurrentUser(User user)
    {
        // The cache is emptied first so that the reload at the end reads back the stored row.
        setUser(null);
        if (!Utils.isNull(user)) {
            if (Utils.isNull( UserDbHelper.get(mContext).getUserByAccessToken(user.getAccessToken()) )) {
                UserDbHelper.get(mContext).delete(user);
                UserDbHelper.get(mContext).insert(user);
            } else {
                UserDbHelper.get(mContext).update(user);
            }

            Settings.get(mContext).setPhotoTrackerAccessToken( user.getAccessToken().toString());
        } else {
            Settings.get(mContext).setPhotoTrackerAccessToken(StringUtils.EMPTY_STRING);
        }

        // Rebuilds the cache, and the avatar bitmap, from the database using the token that was
        // just written.
        getCurrentUser();
    }

    public void logOffUser()
    {
        Settings.get(mContext).setPhotoTrackerAccessToken(StringUtils.EMPTY_STRING);
        mUser = null;
    }

    /**
     * Does nothing when no user is logged in. On success, only the show-adds value from the
     * server's copy of the user is applied locally.
     */
    public void uploadCurrentUser()
    {
        User user = getCurrentUser();
        if (Utils.isNull(user)) {
            return;
        }

        UserOperation operation = new UserOperation(user, mContext, null, new OnUserOperationCompleted() {
            @Override
            public void onTaskCompleted(User user) {
                if (!Utils.isNull(getCurrentUser())
                    && (!Utils.isNull(user)) ) {
                    // getCurrentUser returns the same cached object each time, so this mutates the
                    // instance that is saved on the next line.
                    getCurrentUser().setShowAdds(user.getShowAdds());
                    saveCurrentUser(getCurrentUser());
                    // Empties the cache so the next read goes back to the database.
                    forceToReload();
                }
            }

            @Override
            public void onTaskFailed(String message) {
            }
        });
        operation.change();
    }

    /**
     * Sends the current user's avatar with a false flag; both callbacks are empty, so the result
     * changes nothing locally.
     */
    public void uploadCurrentUserAvatar(Context context, Activity activity)
    {
        User user = getCurrentUser();
        if (Utils.isNull(user)) {
            return;
        }

        UserAvatarOperation avatarOperation = new UserAvatarOperation(
                user.getUserAvatar(), false, context, activity, new OnUserOperationCompleted() {
                    @Override
                    public void onTaskCompleted(User user) {
                    }
                    @Override
                    public void onTaskFailed(String message) {
                    }
                });
        avatarOperation.change();
    }

    /**
     * Clearing the bitmap here means a decoded avatar never outlives the user it was read for.
     */
    private void setUser(User user) {
        mUser = user;
        setUserAvatarBitmap(null);
    }

    private User getUser() {
        return mUser;
    }


    private Bitmap getUserAvatarBitmap() {
        return mUserAvatarBitmap;
    }

    private void setUserAvatarBitmap(Bitmap avatarBitmap) {
        this.mUserAvatarBitmap = avatarBitmap;
    }

    /**
     * Loads the user from the token when needed, in the same way as getCurrentUser, but decodes
     * the avatar again on every call.
     */
    public Bitmap getCurrentUserAvatarBitmap()
    {
        if (Utils.isNull(getUser())) {
            String accessTokenString = Settings.get(mContext).getPhotoTrackerAccessToken();
            if (!StringUtils.isNullOrBlank(accessTokenString)) {
                setUser(UserDbHelper.get(mContext).getUserByAccessToken(UUID.fromString(accessTokenString)));
            }
        }
        if (Utils.isNull(getUser())) {
            return null;
        }
        readAvatarBitmap();
        return getUserAvatarBitmap();
    }

    public void forceToReload() {
        setUser(null);
        setUserAvatarBitmap(null);
    }
}
