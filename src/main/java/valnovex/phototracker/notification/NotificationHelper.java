/*
 * Translates a stored Notification's integer type, 0 through 15, into everything needed to show
 * and open it: message text, icon, descriptor and whether to push it. It also builds an ordered
 * chain of activity intents. Track, POI and comment details are read through the database helpers
 * when the text or the intents are built. The intent chain is used in one of two ways:
 * runMultipleActivities starts the intents one after another, or getPendingIntentByIntents wraps
 * them into a back-stack PendingIntent. clearNotification marks an active notification inactive in
 * the notification database.
 */
package valnovex.phototracker.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.TaskStackBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.activity.CommentListActivity;
import valnovex.phototracker.activity.MessageListActivity;
import valnovex.phototracker.activity.POIListActivity;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.activity.TrackRunningPagerActivity;
import valnovex.phototracker.activity.UsersActivity;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.fragment.POIListFragment;
import valnovex.phototracker.fragment.TrackListFragment;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.service.TrackerGPSService;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.ServiceUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.ThreadUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

public class NotificationHelper {

    /**
     * Picks a format string by type and fills it in. Friend types (0–2), message (8) and user
     * location (13) get only the user name. Track types also get a track summary loaded with
     * getTrackLight. POI types (14, 15) get a POI description preview. Any other type gives an
     * empty string.
     */
    public static String buildMessage(Notification notification, Context context) {
        switch (notification.getNotificationType()) {
            case 0: {
                return context.getResources().getString(R.string.notification_friend_request_string, getUserName(notification));
            }
            case 1: {
                return context.getResources().getString(R.string.notification_friend_approved_string, getUserName(notification));
            }
            case 2: {
                return context.getResources().getString(R.string.notification_friend_decline_string,
                        getUserName(notification));
            }
            case 3: {
                return context.getResources().getString(R.string.notification_comment_string, getUserName(notification),
                        getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
            }
            case 4: {
                return context.getResources().getString(R.string.notification_like_string, getUserName(notification),
                        getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
            }
            case 5: {
                return context.getResources().getString(R.string.notification_new_track_string, getUserName(notification),
                        getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
            }
            case 6: {
                return context.getResources().getString(R.string.notification_update_track_string, getUserName(notification),
                        getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
            }
            case 7: {
                return context.getResources().getString(R.string.notification_reply_comment_string, getUserName(notification),
                        getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
            }
            case 8: {
                return context.getResources().getString(R.string.notification_message_string, getUserName(notification));
            }
            case 9: {
                return context.getResources().getString(R.string.notification_photo_like_string, getUserName(notification),
                        getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
            }
            case 10: {
                return context.getResources().getString(R.string.notification_photo_comment_string, getUserName(notification),
                        getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
            }
            case 11: {
                return context.getResources().getString(R.string.notification_new_track_online_string, getUserName(notification),
                        getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
            }
            // Type 12 passes only the track summary and no user name, so its format string takes a
            // single argument.
            case 12: {
                return context.getResources().getString(R.string.notification_gpx_uploaded_string,
                        getTrackDescription(TrackDbHelper.get(context).getTrackLight(notification.getTrackUUID()), context));
            }
            case 13: {
                return context.getResources().getString(R.string.notification_user_location_online_string, getUserName(notification));
            }
            case 14: {
                return context.getResources().getString(R.string.notification_new_poi_string, getUserName(notification),
                        getPOIDescription(POIDbHelper.get(context).getActivePOIById(notification.getPOIUUID()), context));
            }
            case 15: {
                return context.getResources().getString(R.string.notification_update_poi_string, getUserName(notification),
                        getPOIDescription(POIDbHelper.get(context).getActivePOIById(notification.getPOIUUID()), context));
            }
            default: {
                return StringUtils.EMPTY_STRING;
            }
        }
    }

    /**
     * The contragent user's full name and plain name are handed to StringUtils.coalesce. The
     * contragent user must be non-null, otherwise this throws.
     */
    private static String getUserName(Notification notification) {
        return StringUtils.coalesce(notification.getContragentUser().getFullName(),
                notification.getContragentUser().getName());
    }

    /**
     * Returns a one-line preview that starts with a newline, so it sits on its own line under the
     * main text. Blank input gives an empty string.
     */
    private static String getSubDescription(String comment) {
        if (StringUtils.isNullOrBlank(comment)) {
            return StringUtils.EMPTY_STRING;
        }
        else {
            String comment2;
            try {
                // Text of 25 or more characters keeps its first 24 plus "...". A 30-character
                // comment gives 24 characters plus "...", 27 in all. A 24-character comment is
                // kept whole.
                comment2 = (comment.length()>= 25 ? comment.substring(0, 24)+"..." : comment);
                // Newlines are replaced after truncation so the preview stays on one line.
                comment2 = comment2.replace("\n", " ");
                return "\n" + comment2;
            }
            catch (Exception ex) {}
            // If truncation throws, the whole comment is used instead, with its newlines replaced
            // by spaces.
            comment2 = comment.replace("\n", " ");
            return "\n" + comment2;
        }
    }

    /**
     * Produces "\n<distance> <unit>. <duration> <duration label>." followed by the comment
     * preview. MetricsUtils chooses between the miles and the metric unit string. A null track
     * gives an empty string, so the message still formats without the summary.
     */
    private static String getTrackDescription(Track track, Context context) {
        if (Utils.isNull(track)) return StringUtils.EMPTY_STRING;
        String result = "\n" + TrackUtils.getDistanceFormatted(track, context) + " " +
                MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context) + ". " +
                track.getDurationTimeFormatted() + " " + context.getResources().getString(R.string.duration) + "." +
                getSubDescription(track.getComment());
        return result;
    }

    /**
     * A null POI gives an empty string; otherwise the result is a preview of its description.
     */
    private static String getPOIDescription(POI poi, Context context) {
        if (Utils.isNull(poi)) return StringUtils.EMPTY_STRING;
        return getSubDescription(poi.getDescription());
    }

    /**
     * Same as the three-argument overload with withoutCheckOpened set to false.
     */
    public static List<Intent> getIntentsByNotification(Notification notification, Context context) {
        return getIntentsByNotification(notification, false, context);
    }

    /**
     * Builds the screens to open, in order. The first intent is the list or screen that owns the
     * item, and later ones open deeper screens above it. Callers either start them in this order
     * or build a back stack with the first as its root. A null notification, or any type not
     * handled below, gives an empty list.
     */
    public static List<Intent> getIntentsByNotification(Notification notification, boolean withoutCheckOpened, Context context) {
        List<Intent> result = new ArrayList<>();
        if (Utils.isNull(notification)) return result;
        Track track;
        switch (notification.getNotificationType()) {
            // Track announcements (new, updated, live, GPX uploaded) all open the track list in
            // CUSTOM_TRACK mode, carrying the notification.
            case 5:  // new track
            case 6:  // updated track
            case 11: // new live track
            case 12: { // gpx uploaded
                result.add(TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, notification, context));
                break;
            }
            case 4: { // like
                // If the liked track is currently recorded online by the running GPS service, the
                // running-track pager opens in place of the track list.
                if (isTrackProcessingInGPSService(notification.getTrackUUID(), context)) {
                    result.add(TrackRunningPagerActivity.newIntent(context));
                }
                else {
                    result.add(TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, notification, context));
                }
                break;
            }
            case 3: { // comment
                if (isTrackProcessingInGPSService(notification.getTrackUUID(), context)) {
                    result.add(TrackRunningPagerActivity.newIntent(context));
                }
                else {
                    result.add(TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, notification, context));
                }
                // The comment list is added after the track screen so it ends up on top of it.
                result.add(CommentListActivity.newIntent(notification.getTrackUUID(), context));
                break;
            }
            case 9: { // photo like
                if (isTrackProcessingInGPSService(notification.getTrackUUID(), context)) {
                    result.add(TrackRunningPagerActivity.newIntent(context));
                }
                else {
                    result.add(TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, notification, context));
                }
                // The full track is loaded so its photo files can go to the image pager. A missing
                // track passes null for them. The notification tag is passed along with the track
                // UUID.
                track = TrackDbHelper.get(context).getTrack(notification.getTrackUUID());
                result.add(TrackImagesPagerActivity.newIntent(notification.getTrackUUID(), (Utils.isNull(track) ? null : (ArrayList)track.getPhotoFiles()),
                        notification.getTag(), true, context));
                break;
            }
            case 10: { // photo comment
                if (isTrackProcessingInGPSService(notification.getTrackUUID(), context)) {
                    result.add(TrackRunningPagerActivity.newIntent(context));
                }
                else {
                    result.add(TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, notification, context));
                }
                track = TrackDbHelper.get(context).getTrack(notification.getTrackUUID());
                result.add(TrackImagesPagerActivity.newIntent(notification.getTrackUUID(), (Utils.isNull(track) ? null : (ArrayList)track.getPhotoFiles()),
                        notification.getTag(), true, context));
                // For a photo comment, the comment list gets the tag and is stacked above the
                // image pager.
                result.add(CommentListActivity.newIntent(notification.getTrackUUID(), notification.getTag(), context));
                break;
            }
            // The tag decides where a reply opens. A blank tag opens the plain comment list. A
            // valid UUID is looked up as a comment. Any other text is passed straight to the
            // comment list.
            case 7: { // reply to comment
                result.add(TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, notification, context));
                if (StringUtils.isNullOrBlank(notification.getTag())) {
                    result.add(CommentListActivity.newIntent(notification.getTrackUUID(), context));
                }
                else if (StringUtils.isValidUUID(notification.getTag())) {
                    UUID commentUUID = StringUtils.toUUID(notification.getTag());
                    TrackComment comment = CommentDbHelper.get(context).getCommentById(commentUUID);
                    // When the comment is not in the local database, the list is opened with the
                    // "COMMENT_LOCATION" marker and the comment UUID.
                    if (Utils.isNull(comment)) {
                        result.add(CommentListActivity.newIntent(notification.getTrackUUID(), "COMMENT_LOCATION", commentUUID, context));
                    } else {
                        // A comment with no photo name opens the plain list. The
                        // "COMMENT_LOCATION" marker opens the list with that marker. Any other
                        // name is treated as a photo: the image pager opens on it, with that
                        // photo's comment list on top.
                        if (StringUtils.isNullOrBlank(comment.getPhotoName())){
                            result.add(CommentListActivity.newIntent(notification.getTrackUUID(), context));
                        }
                        else if ("COMMENT_LOCATION".equals(comment.getPhotoName())) {
                            result.add(CommentListActivity.newIntent(notification.getTrackUUID(), "COMMENT_LOCATION", context));
                        }
                        else {
                            track = TrackDbHelper.get(context).getTrack(notification.getTrackUUID());
                            result.add(TrackImagesPagerActivity.newIntent(notification.getTrackUUID(), (Utils.isNull(track) ? null : (ArrayList) track.getPhotoFiles()),
                                    comment.getPhotoName(), true, context));
                            result.add(CommentListActivity.newIntent(notification.getTrackUUID(), comment.getPhotoName(), context));
                        }
                    }

                } else {
                    result.add(CommentListActivity.newIntent(notification.getTrackUUID(), notification.getTag(), context));
                }
                break;
            }
            case 1: { // friend request approved
                // The integer passed to UsersActivity differs by type: approved gives 0, request
                // gives 1, declined gives 2.
                result.add(UsersActivity.newIntent(notification.getUUID(), 0, context));
                break;
            }
            case 0: { // friend request
                result.add(UsersActivity.newIntent(notification.getUUID(), 1, context));
                break;
            }
            case 2: { // friend request declined
                result.add(UsersActivity.newIntent(notification.getUUID(), 2, context));
                break;
            }
            case 8: { // message
                // Opens the conversation with the sender, identified by the contragent user's
                // UUID, together with the notification UUID.
                result.add(MessageListActivity.newIntent(notification.getContragentUser().getUUID(), notification.getUUID(), context));
                break;
            }
            case 13: { // user location online
                result.add(StartScreenActivity.newUserLocationIntent(notification, context));
                break;
            }
            // Both POI types open the POI list in CUSTOM_POI mode, carrying the notification.
            case 14: // new POI
            case 15: { // updated POI
                result.add(POIListActivity.newIntent(POIListFragment.Modes.CUSTOM_POI, notification, context));
                break;
            }
        }
        return result;
    }

    /**
     * Only the two POI types return a request code, and both share REQUEST_POI_LIST. Combined with
     * FLAG_UPDATE_CURRENT, a newer POI notification's PendingIntent replaces the extras of the
     * earlier one. Every other type, and a null notification, gives null.
     */
    public static Integer getRequestCodeByNotification(Notification notification) {
        if (Utils.isNull(notification)) return null;
        switch (notification.getNotificationType()) {
            case 14:
            case 15: {
                return RequestCodes.REQUEST_POI_LIST;
            }
            default:
                return null;
        }
    }

    /**
     * True only when the track exists locally, is online, and TrackerGPSService is running. A null
     * UUID gives false without a database read. Example: if the track is online but the service is
     * stopped, this returns false, so the caller opens the track list.
     */
    private static boolean isTrackProcessingInGPSService(UUID trackUUID, Context context) {
        Track track = null;
        if (!Utils.isNull(trackUUID)) {
            track = TrackDbHelper.get(context).getTrack(trackUUID);
        }
        return !Utils.isNull(track) && track.isOnline() && ServiceUtils.isServiceRunning(context.getApplicationContext(), TrackerGPSService.class);
    }

    /**
     * Shared icons: comment types 3, 7 and 10 use one icon, likes 4 and 9 use another, and 11 and
     * 13 use the online icon. Unknown types get the launcher icon. There is no null check, so the
     * notification must be non-null.
     */
    public static Integer getIconByNotification(Notification notification) {
        switch (notification.getNotificationType()) {
            case 0: {
                return R.drawable.ic_user_add_black;
            }
            case 1: {
                return R.drawable.ic_user_accept_black;
            }
            case 2: {
                return R.drawable.ic_user_decline_black;
            }
            case 3:
            case 7:
            case 10: {
                return R.drawable.ic_comment;
            }
            case 9:
            case 4: {
                return R.drawable.ic_like;
            }
            case 5: {
                return R.drawable.ic_cloud_add;
            }
            case 6: {
                return R.drawable.ic_cloud_update;
            }
            case 11:
            case 13: {
                return R.mipmap.ic_start_online;
            }
            case 12: {
                return R.drawable.ic_gpx;
            }
            case 8: {
                return R.drawable.ic_chat;
            }
            case 14: {
                return R.drawable.ic_info_black;
            }
            case 15: {
                return R.drawable.ic_info_black_small;
            }
            default: {
                return R.mipmap.ic_launcher;
            }
        }
    }

    /**
     * Each type from 0 to 15 maps to its own descriptor; any other value gives DEFAULT. The
     * notification must be non-null.
     */
    public static NotificationDescriptor getDescriptorByNotification(Notification notification) {
        switch (notification.getNotificationType()) {
            case 0: {
                return NotificationDescriptor.USER_ADD;
            }
            case 1: {
                return NotificationDescriptor.USER_ACCEPT;
            }
            case 2: {
                return NotificationDescriptor.USER_DECLINE;
            }
            case 3: {
                return NotificationDescriptor.COMMENT;
            }
            case 4: {
                return NotificationDescriptor.LIKE;
            }
            case 5: {
                return NotificationDescriptor.NEW_TRACK;
            }
            case 6: {
                return NotificationDescriptor.UPDATE_TRACK;
            }
            case 7: {
                return NotificationDescriptor.REPLY_COMMENT;
            }
            case 8: {
                return NotificationDescriptor.MESSAGE;
            }
            case 9: {
                return NotificationDescriptor.PHOTO_LIKE;
            }
            case 10: {
                return NotificationDescriptor.PHOTO_COMMENT;
            }
            case 11: {
                return NotificationDescriptor.NEW_TRACK_LIVE;
            }
            case 13: {
                return NotificationDescriptor.GPS_CURRENT_LOCATION_SERVICE_LIVE;
            }
            case 12: {
                return NotificationDescriptor.GPX_UPLOADED;
            }
            case 14: {
                return NotificationDescriptor.NEW_POI;
            }
            case 15: {
                return NotificationDescriptor.UPDATE_POI;
            }
            default: {
                return NotificationDescriptor.DEFAULT;
            }
        }
    }

    /**
     * Returns true exactly for types 0 through 15. The context argument is not read.
     */
    public static boolean isShowPushNotification(Notification notification, Context context) {
        switch (notification.getNotificationType()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 11:
            case 12:
            case 14:
            case 15: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * The database is written only when the notification is active (1), so clearing an already
     * cleared notification costs nothing. getActive() must return a non-null value, because equals
     * is called on it.
     */
    public static void clearNotification(Notification notification, Context context) {
        if (Utils.isNull(notification)) return;
        if (notification.getActive().equals(1)) {
            notification.setActive(0);
            NotificationDbHelper.get(context).update(notification);
        }
    }

    public static void clearNotification(UUID uuid, Context context) {
        if (Utils.isNull(uuid)) return;
        // If no notification matches the UUID, the null result is passed on and the other overload
        // returns without doing anything.
        Notification notification = NotificationDbHelper.get(context).getNotification(uuid);
        clearNotification(notification, context);
    }

    /**
     * Starts each intent in list order, each as a new task. Every intent except the last has its
     * flags replaced by NO_ANIMATION, so only the final screen animates. Example with three
     * intents: the first two lose any earlier flags, while the third keeps its own flags and only
     * gains NEW_TASK. A single intent keeps its flags, because 0 < 0 is false.
     */
    public static void runMultipleActivities(List<Intent> intents, Context context) {
        if (Utils.isNull(intents)) return;
        if (Utils.isNull(context)) return;

        int pos = 0;
        for (Intent intent : intents) {
            if (pos < intents.size() - 1 && intents.size() > 1) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            pos++;

            context.startActivity(intent);

            // ThreadUtils.sleepShort runs after every start, including the last one.
            ThreadUtils.sleepShort();
        }
    }

    /**
     * Turns the intent chain into one PendingIntent that restores the whole stack. A null or empty
     * list, or a null context, gives null. FLAG_UPDATE_CURRENT lets a later call with the same
     * request code and matching intents replace the extras of the existing PendingIntent.
     */
    public static PendingIntent getPendingIntentByIntents(List<Intent> intents, int requestCode, Context context) {
        if (ListUtils.isEmpty(intents)) return null;
        if (Utils.isNull(context)) return null;

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        boolean first = true;
        for (Intent intent : intents) {
            if (first) {
                taskStackBuilder.addNextIntent(intent);
            } else {
                // Later intents are added together with the parent activities declared for their
                // components, so Back from a deep screen goes through those parents.
                taskStackBuilder.addNextIntentWithParentStack(intent);
            }
            first = false;
        }

        PendingIntent pending = taskStackBuilder.getPendingIntent(requestCode,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pending;
    }

}
