/*
 * Static helpers for the signed-in user and their friends. They refresh the user's stored
 * statistics from the local databases, run friend add, remove and lookup tasks after a
 * confirmation dialog, and handle account deletion, log-off and re-login prompts. A friend action
 * shows an AlertDialog and, on confirmation, starts a SpinnerProgress and runs a
 * FriendOperationTask asynchronously; on success it chains a friend-list sync that stops the
 * spinner and reports to the caller. The token accessors choose between paired User fields by
 * ProtectUtils.isProVersion(). Shared state lives in CurrentUser, Settings and the database
 * helpers; this class holds none.
 */
package valnovex.phototracker.others;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.FriendOperationTask;
import valnovex.phototracker.backend.OnFriendOperationCompleted;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.UserOperation;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.likes.LikeDbHelper;
import valnovex.phototracker.database.photo_likes.PhotoLikeDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Friend;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAddInfo;
import valnovex.phototracker.utils.Md5Utils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.SpinnerProgress;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class UserHelper {

    /**
     * Recomputes the statistics in the user's UserAddInfo from the local track, like, photo-like
     * and friend tables, adds application info through UserAddInfoHelper, then writes the user
     * back through UserDbHelper. A null user or context returns at once without changing anything.
     */
    public static void updateUserAddInfo(User user, Context context) {
        if ((Utils.isNull(user)) || (Utils.isNull(context))) return;

        // Each statistic group below makes one call with a null track type for the overall figure,
        // then one call for each of the seven track types (walk, run, bike, ski, car, train,
        // other). Each call is also given the value currently held in addInfo.
        UserAddInfo addInfo = user.getAddInfo();
        // pre-fill from backend possible not fully updated info at this moment
    // track count
        addInfo.setTotalTracksCount(TrackDbHelper.get(context).getTracksCount(null, addInfo.getTotalTracksCount()));
        addInfo.setTotalWalkCount(TrackDbHelper.get(context).getTracksCount(Track.TrackTypes.WALK_TRACK_TYPE, addInfo.getTotalWalkCount()));
        addInfo.setTotalRunCount(TrackDbHelper.get(context).getTracksCount(Track.TrackTypes.RUN_TRACK_TYPE, addInfo.getTotalRunCount()));
        addInfo.setTotalBikeCount(TrackDbHelper.get(context).getTracksCount(Track.TrackTypes.BIKE_TRACK_TYPE, addInfo.getTotalBikeCount()));
        addInfo.setTotalSkiCount(TrackDbHelper.get(context).getTracksCount(Track.TrackTypes.SKI_TRACK_TYPE, addInfo.getTotalSkiCount()));
        addInfo.setTotalCarCount(TrackDbHelper.get(context).getTracksCount(Track.TrackTypes.CAR_TRACK_TYPE, addInfo.getTotalCarCount()));
        addInfo.setTotalTrainCount(TrackDbHelper.get(context).getTracksCount(Track.TrackTypes.TRAIN_TRACK_TYPE, addInfo.getTotalTrainCount()));
        addInfo.setTotalOtherCount(TrackDbHelper.get(context).getTracksCount(Track.TrackTypes.OTHER_TRACK_TYPE, addInfo.getTotalOtherCount()));
        // total distance
        addInfo.setTotalDistance(TrackDbHelper.get(context).getTotalDistance(null, addInfo.getTotalDistance()));
        addInfo.setTotalWalkDistance(TrackDbHelper.get(context).getTotalDistance(Track.TrackTypes.WALK_TRACK_TYPE, addInfo.getTotalWalkDistance()));
        addInfo.setTotalRunDistance(TrackDbHelper.get(context).getTotalDistance(Track.TrackTypes.RUN_TRACK_TYPE, addInfo.getTotalRunDistance()));
        addInfo.setTotalBikeDistance(TrackDbHelper.get(context).getTotalDistance(Track.TrackTypes.BIKE_TRACK_TYPE, addInfo.getTotalBikeDistance()));
        addInfo.setTotalSkiDistance(TrackDbHelper.get(context).getTotalDistance(Track.TrackTypes.SKI_TRACK_TYPE, addInfo.getTotalSkiDistance()));
        addInfo.setTotalCarDistance(TrackDbHelper.get(context).getTotalDistance(Track.TrackTypes.CAR_TRACK_TYPE, addInfo.getTotalCarDistance()));
        addInfo.setTotalTrainDistance(TrackDbHelper.get(context).getTotalDistance(Track.TrackTypes.TRAIN_TRACK_TYPE, addInfo.getTotalTrainDistance()));
        addInfo.setTotalOtherDistance(TrackDbHelper.get(context).getTotalDistance(Track.TrackTypes.OTHER_TRACK_TYPE, addInfo.getTotalOtherDistance()));
        // Total likes count
        addInfo.setTotalLikesCount(LikeDbHelper.get(context).getLikesCount(null, addInfo.getTotalLikesCount()));
        addInfo.setTotalWalkLikesCount(LikeDbHelper.get(context).getLikesCount(Track.TrackTypes.WALK_TRACK_TYPE, addInfo.getTotalWalkLikesCount()));
        addInfo.setTotalRunLikesCount(LikeDbHelper.get(context).getLikesCount(Track.TrackTypes.RUN_TRACK_TYPE, addInfo.getTotalRunLikesCount()));
        addInfo.setTotalBikeLikesCount(LikeDbHelper.get(context).getLikesCount(Track.TrackTypes.BIKE_TRACK_TYPE, addInfo.getTotalBikeLikesCount()));
        addInfo.setTotalSkiLikesCount(LikeDbHelper.get(context).getLikesCount(Track.TrackTypes.SKI_TRACK_TYPE, addInfo.getTotalSkiLikesCount()));
        addInfo.setTotalCarLikesCount(LikeDbHelper.get(context).getLikesCount(Track.TrackTypes.CAR_TRACK_TYPE, addInfo.getTotalCarLikesCount()));
        addInfo.setTotalTrainLikesCount(LikeDbHelper.get(context).getLikesCount(Track.TrackTypes.TRAIN_TRACK_TYPE, addInfo.getTotalTrainLikesCount()));
        addInfo.setTotalOtherLikesCount(LikeDbHelper.get(context).getLikesCount(Track.TrackTypes.OTHER_TRACK_TYPE, addInfo.getTotalOtherLikesCount()));
        // Total photo likes count
        addInfo.setTotalPhotoLikesCount(PhotoLikeDbHelper.get(context).getPhotoLikesCount(null, addInfo.getTotalPhotoLikesCount()));
        addInfo.setTotalWalkPhotoLikesCount(PhotoLikeDbHelper.get(context).getPhotoLikesCount(Track.TrackTypes.WALK_TRACK_TYPE, addInfo.getTotalWalkPhotoLikesCount()));
        addInfo.setTotalRunPhotoLikesCount(PhotoLikeDbHelper.get(context).getPhotoLikesCount(Track.TrackTypes.RUN_TRACK_TYPE, addInfo.getTotalRunPhotoLikesCount()));
        addInfo.setTotalBikePhotoLikesCount(PhotoLikeDbHelper.get(context).getPhotoLikesCount(Track.TrackTypes.BIKE_TRACK_TYPE, addInfo.getTotalBikePhotoLikesCount()));
        addInfo.setTotalSkiPhotoLikesCount(PhotoLikeDbHelper.get(context).getPhotoLikesCount(Track.TrackTypes.SKI_TRACK_TYPE, addInfo.getTotalSkiPhotoLikesCount()));
        addInfo.setTotalCarPhotoLikesCount(PhotoLikeDbHelper.get(context).getPhotoLikesCount(Track.TrackTypes.CAR_TRACK_TYPE, addInfo.getTotalCarPhotoLikesCount()));
        addInfo.setTotalTrainPhotoLikesCount(PhotoLikeDbHelper.get(context).getPhotoLikesCount(Track.TrackTypes.TRAIN_TRACK_TYPE, addInfo.getTotalTrainPhotoLikesCount()));
        addInfo.setTotalOtherPhotoLikesCount(PhotoLikeDbHelper.get(context).getPhotoLikesCount(Track.TrackTypes.OTHER_TRACK_TYPE, addInfo.getTotalOtherPhotoLikesCount()));
        // Total friends count
        addInfo.setTotalFriendsCount(FriendDbHelper.get(context).getFriendsCount(0L));

        // fill application info
        UserAddInfoHelper.updateApplicationInfo(addInfo, context);

        // The refreshed addInfo is set back on the user before the update, so the stored row
        // carries the new statistics.
        user.setAddInfo(addInfo);
        UserDbHelper.get(context).update(user);
    }

    /**
     * Asks the user to confirm, then sends a friend request to the given user. The dialog names
     * the target by full name, falling back to the plain name through StringUtils.coalesce.
     * Nothing happens for a null user or activity. Cancelling, or dismissing the cancelable
     * dialog, does nothing.
     */
    public static void sendFriendRequest(final User user, final Activity activity) {
        if ((Utils.isNull(user)) || (Utils.isNull(activity))) return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setTitle(R.string.add_friend_confirm_title);
        alertDialogBuilder.setMessage(activity.getResources().getString(R.string.add_friend_confirm_message)+"\n\n"+ StringUtils.coalesce(user.getFullName(), user.getName()));
        alertDialogBuilder.setPositiveButton(R.string.add_friend_confirm_button_ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                // The spinner started here is stopped by onTaskFailed on failure, or by
                // syncFriends once the friend list has been refreshed.
                final SpinnerProgress spinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.backend_progress_message, activity);
                new FriendOperationTask(user.getUUID(), FriendOperationTask.Modes.FRIEND_ADD, activity, new OnFriendOperationCompleted() {
                    @Override
                    public void onTaskCompleted() {
                        if (Utils.isNull(activity)) return;

                        // Passes a null callback, so when the sync finishes its only effect here
                        // is stopping the spinner.
                        syncFriends(activity, spinnerProgress, null);

                        // syncFriends returns right after starting its task, so the confirmation
                        // box can appear while the sync is still running. A finishing activity
                        // skips the box.
                        if (activity.isFinishing()) return;
                        // Posting through runOnUiThread keeps the dialog on the UI thread,
                        // whichever thread delivers the task callback.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageUtils.showMessageBox(R.string.add_friend_request_confirm_title,
                                        R.string.add_friend_request_confirm_message, activity);
                            }
                        } );
                    }

                    @Override
                    public void onTaskFailed(String message) {
                        // On failure no sync is started; the spinner is only stopped, with the
                        // error message.
                        if (!Utils.isNull(spinnerProgress)) spinnerProgress.stop(message);
                    }
                }).executeAsync();
            }
        });

        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Deletes the local friend row that pairs the current user with friendUser. The Friend is
     * built with just these two users before being passed to FriendDbHelper.delete.
     */
    private static void removeFriendOfCurrentUser(User friendUser, Context context) {
        if ((Utils.isNull(friendUser)) || (Utils.isNull(context))) return;

        Friend friend = new Friend();
        friend.setUser(CurrentUser.get(context).getCurrentUser());
        friend.setFriendUser(friendUser);
        FriendDbHelper.get(context).delete(friend);
    }

    /**
     * Confirms, then removes the given user from the friend list through the backend and resyncs.
     * user and activity are dereferenced without a check, so callers must pass non-null values;
     * callback may be null.
     */
    public static void deleteFriend(final User user, final Activity activity, final OnFriendOperationCompleted callback) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setTitle(R.string.delete_friend_confirm_title);
        alertDialogBuilder.setMessage(activity.getResources().getString(R.string.delete_friend_confirm_message)+"\n\n"+StringUtils.coalesce(user.getFullName(), user.getName()));
        alertDialogBuilder.setPositiveButton(R.string.delete_friend_confirm_button_ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                final SpinnerProgress spinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.backend_progress_message, activity);
                // Removal is sent as a FRIEND_DECLINE operation for this user's UUID.
                new FriendOperationTask(user.getUUID(), FriendOperationTask.Modes.FRIEND_DECLINE, activity, new OnFriendOperationCompleted() {
                    @Override
                    public void onTaskCompleted() {
                        // The caller's callback is handed to syncFriends, so it fires only after
                        // the friend list has been refreshed, not when the decline itself
                        // completes.
                        syncFriends(activity, spinnerProgress, callback);
                    }

                    @Override
                    public void onTaskFailed(String message) {
                        // The callback hears about the failure before the spinner is stopped with
                        // the same message.
                        if (!Utils.isNull(callback)) callback.onTaskFailed(message);
                        if (!Utils.isNull(spinnerProgress)) spinnerProgress.stop(message);
                    }
                }).executeAsync();
            }});

        alertDialogBuilder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Runs a USER_GET task for the given UUID and only relays success or failure to the callback,
     * which may be null. No result object is passed on here.
     */
    public static void getUser(UUID userUUID, Activity activity, final OnFriendOperationCompleted callback) {
        new FriendOperationTask(userUUID, FriendOperationTask.Modes.USER_GET, activity, new OnFriendOperationCompleted() {
            @Override
            public void onTaskCompleted() {
                if (!Utils.isNull(callback)) callback.onTaskCompleted();
            }

            @Override
            public void onTaskFailed(String message) {
                if (!Utils.isNull(callback)) callback.onTaskFailed(message);
            }
        }).executeAsync();
    }

    // refreshes friends list
    private static void syncFriends(final Context context, final SpinnerProgress spinnerProgress,
                                    final OnFriendOperationCompleted callback) {
        // Runs a FRIEND_SYNC_FRIENDS task, which needs no user UUID. On either outcome the
        // callback is notified first and the spinner stopped after it.
        new FriendOperationTask(FriendOperationTask.Modes.FRIEND_SYNC_FRIENDS, context, new OnFriendOperationCompleted() {
            @Override
            public void onTaskCompleted() {
                // If the context is null here, neither the callback nor the spinner is touched.
                if (Utils.isNull(context)) return;
                if (!Utils.isNull(callback)) callback.onTaskCompleted();
                if (!Utils.isNull(spinnerProgress)) spinnerProgress.stop();
            }

            @Override
            public void onTaskFailed(String message) {
                if (!Utils.isNull(callback)) callback.onTaskFailed(message);
                if (!Utils.isNull(spinnerProgress)) spinnerProgress.stop(message);
            }
        }).executeAsync();
    }

    /**
     * Shows a confirmation box naming the current user, then deletes the account. A Google account
     * skips the password prompt; any other account must first enter a password that matches the
     * stored one. The current user is dereferenced directly, so one must be signed in.
     */
    public static void deleteCurrentUser(Context context, Activity activity, OnUserOperationCompleted completed) {
        if ((Utils.isNull(context)) || (Utils.isNull(activity))) return;

        User currentUser = CurrentUser.get(context).getCurrentUser();
        MessageUtils.showMessageBox(R.string.delete_current_user_confirm_title,
                context.getString(R.string.delete_current_user_confirm_message,
                        StringUtils.coalesce(currentUser.getFullName(), currentUser.getName())),
                R.string.delete_current_user_confirm_button_ok, android.R.string.cancel, R.mipmap.ic_delete_user,
                context,
                new MessageUtils.onDialogFinished() {

                    @Override
                    public void onOKPressed(String input) {

                        if (currentUser.isGoogleAccount()) { // for google account there is no password, so skip password test
                            runDeleteUser(currentUser, context, completed);
                        } else {
                            MessageUtils.showInputPasswordTextDialog(R.string.input_password, context, new MessageUtils.onDialogFinished() {
                                @Override
                                public void onOKPressed(String password) {
                                    // The entered password goes through Md5Utils.convertPassMd5
                                    // and is compared with the stored password. On a mismatch an
                                    // error box is shown and nothing is deleted.
                                    if (!currentUser.getPassword().equals(Md5Utils.convertPassMd5(password))) {
                                        MessageUtils.showMessageBox(R.string.app_error_title, R.string.wrong_password, context);
                                        return;
                                    }

                                    runDeleteUser(currentUser, context, completed);
                                }

                                @Override
                                public void onCancelPressed() {

                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelPressed() {

                    }
                });
    }

    private static void runDeleteUser(User currentUser, Context context, OnUserOperationCompleted completed) {
        // Delegates the deletion to UserOperation, passing null as its third argument; completed
        // is handed on to report the outcome.
        new UserOperation(currentUser, context, null, completed).delete();
    }

    /**
     * Pro builds read the Pro copy of the VK token and other builds read the plain one. The getter
     * and setter use the same check, so within one build a stored token is read back from the same
     * field.
     */
    public static String getVKAccessToken(User user) {
        String result;
        if (ProtectUtils.isProVersion()) result = user.getVKAccessTokenPro();
        else result = user.getVKAccessToken();
        return result;
    }

    public static void setVKAccessToken(User user, String vkAccessToken) {
        if (ProtectUtils.isProVersion()) user.setVKAccessTokenPro(vkAccessToken);
        else user.setVKAccessToken(vkAccessToken);
    }

    /**
     * Same Pro/plain field choice as the VK token accessors, here for the Google Photos refresh
     * token.
     */
    public static String getGooglePhotosRefreshToken(User user) {
        String result;
        if (ProtectUtils.isProVersion()) result = user.getGooglePhotosRefreshTokenPro();
        else result = user.getGooglePhotosRefreshToken();
        return result;
    }

    public static void setGooglePhotosRefreshToken(User user, String refreshToken) {
        if (ProtectUtils.isProVersion()) user.setGooglePhotosRefreshTokenPro(refreshToken);
        else user.setGooglePhotosRefreshToken(refreshToken);
    }

    /**
     * Confirms, then logs off the current user. It returns silently, without calling completed,
     * when the context is null or nobody is signed in. completed must be non-null if the user
     * confirms.
     */
    public static void logOffCurrentUser(Context context, OnUserOperationCompleted completed) {

        if (Utils.isNull(context)) return;
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(currentUser)) return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setTitle(R.string.phototracker_logoff_confirm_title);
        alertDialogBuilder.setMessage(String.format(
                context.getResources().getString(R.string.phototracker_logoff_confirm_message).toString(), currentUser.getName()));
        // The log-off happens before completed is notified, so the caller sees the signed-out
        // state. The result is reported as null.
        alertDialogBuilder.setPositiveButton(R.string.phototracker_logoff_confirm_button_ok,(dialog,id) -> {
            CurrentUser.get(context).logOffUser();
            completed.onTaskCompleted(null);
        });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel,(dialog,id) -> {
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Prompts the signed-in user to log in again. OK logs them off and notifies completed; Cancel
     * leaves them signed in.
     */
    public static void reLogin(Context context, OnUserOperationCompleted completed) {
        if (Utils.isNull(context)) return;

        // The flag is cleared before the signed-in check, so it ends up false even when nobody is
        // signed in or the user cancels.
        Settings.get(context).setNeedToReLogin(false);

        if (Utils.isNull(CurrentUser.get(context).getCurrentUser())) return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setTitle(R.string.need_to_re_login_title);
        alertDialogBuilder.setMessage(R.string.need_to_re_login);
        alertDialogBuilder.setIcon(R.mipmap.ic_alert);
        alertDialogBuilder.setPositiveButton(R.string.need_to_re_login_button_ok, (dialog, id) -> {
            // The flag is set back to true before logOffUser runs, and completed is notified last.
            Settings.get(context).setNeedToReLogin(true);
            CurrentUser.get(context).logOffUser();
            completed.onTaskCompleted(null);
        });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel,(dialog,id) -> {
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

}
