/*
 * Static helpers that turn tracks, comments and messages into map points, share intents, locales
 * and stored badge counters. Photo attachment copies a picked file into app storage under a new
 * name, keeps or writes a geotag, appends a TrackPhoto to the list and, for the Track overload,
 * saves the whole track through TrackDbHelper. Sharing builds text or geo intents and opens a
 * chooser; track and user sharing first require a pro licence and a signed-in user. Location
 * comments flow from an input dialog into CommentDbHelper and, when the track already has a server
 * time stamp, into SyncUploadHelper. Once the comment is stored, the caller's listener gets
 * onCompleted whether the comment stays local, cannot be sent, or fails to upload.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.sanselan.util.Debug;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.PhotoTrackerBackend;
import valnovex.phototracker.backend.SyncUploadHelper;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.others.TrackCommentHelper;
import valnovex.phototracker.service.TrackerLocationServicesHelper;

public class TrackUtils {

    private static final String TAG = "TrackUtils";
    /**
     * Three decimals, so 2.5 becomes "2.500"; String.format without a Locale argument uses the
     * default locale, so the decimal separator may be a comma.
     */
    private static final String DISTANCE_COVERED_FORMAT = "%.03f";
    private static final String DISTANCE_COVERED_SHORT_FORMAT = "%.02f";

    /**
     * Converts in input order; a null list yields an empty list and null entries are skipped, so
     * three entries with a null in the middle give two LatLng points.
     */
    public static List<LatLng> getTrackDataAsLatLng(List<TrackLocation> trackLocations) {
        List<LatLng> result = new ArrayList<>();
        if (Utils.isNull(trackLocations)) {
            return result;
        }
        for (TrackLocation trackLocation : trackLocations) {
            if (Utils.isNull(trackLocation)) continue;
            LatLng latLng = new LatLng(trackLocation.getLatitude(), trackLocation.getLongitude());
            result.add(latLng);
        }
        return result;
    }

    /** attach photo to last geopoint */
    public static void attachPhotoFile(Track track, Uri sourceUri, Context context) {
        // Only a null track returns before the database is touched; after that the track is saved
        // by update even when the inner overload adds no photo, for example when the copy fails.
        if (Utils.isNull(track)) return;
        // The photo is placed at getLastTrackItem, unless the file carries its own valid geotag,
        // in which case that location is used instead.
        attachPhotoFile(
                track.getPhotoFiles(),
                sourceUri,
                track.getLastTrackItem(),
                context);
        TrackDbHelper.get(context).update(track);
    }

    /** attach photo to the given geopoint unless the photo has its own geotag */
    public static void attachPhotoFile(List<TrackPhoto> photoFiles, Uri sourceUri, TrackLocation destGeopoint, Context context) {
        // Any null argument or an unresolvable path ends the call silently with the list
        // unchanged.
        if (Utils.isNull(photoFiles)) return;
        if (Utils.isNull(sourceUri)) return;
        if (Utils.isNull(context)) return;
        String srcPathFile = FileUtils.getPathFromUri(context, sourceUri);
        if (StringUtils.isNullOrBlank(srcPathFile)) return;
        // copy file to internal dir & attach it to track
        File srcFile = new File(srcPathFile);
        // The copy gets a fresh name from Track.getNewPhotoFileName, so the source file stays
        // where it is and the stored TrackPhoto refers only to the copy in app storage.
        String photoFileName = Track.getNewPhotoFileName();
        File destFile = FileUtils.getPhotoFile(photoFileName, context);
        try {
            // FileUtils.copy takes the destination first; on IOException the user sees a message
            // box and nothing is added to the list.
            FileUtils.copy(destFile, srcFile);
        } catch (IOException e) {
            MessageUtils.showMessageBox("Attach file Error", e.getMessage(), context);
            return;
        }
        if (Utils.isNull(destFile)) return;
        // set geotag
        TrackLocation photoTrackLocation = GeoTagUtils.getGeoTag(destFile, context);
        if (Utils.isNull(photoTrackLocation) || photoTrackLocation.isErrorLocation()) {
            photoTrackLocation = destGeopoint;
            GeoTagUtils.setGeoTag(destFile, destGeopoint);
        }
        photoFiles.add(new TrackPhoto(photoFileName, photoTrackLocation));
        MediaScannerUtils.scanFileMedia(destFile.getAbsolutePath(), context);
    }

    /**
     * Formats the value returned by MetricsUtils.toMiles for the track's distance; a value of
     * 1.23456 becomes "1.235".
     */
    public static String getDistanceFormatted(Track track, Context context) {
        return String.format(DISTANCE_COVERED_FORMAT, MetricsUtils.toMiles(track.getDistance(), context));
    }

    public static String getDistanceFormatted(Double distance, Context context) {
        return String.format(DISTANCE_COVERED_FORMAT, MetricsUtils.toMiles(distance, context));
    }

    /**
     * Two decimals, so the same 1.23456 becomes "1.23".
     */
    public static String getDistanceShortFormatted(Track track, Context context) {
        return String.format(DISTANCE_COVERED_SHORT_FORMAT, MetricsUtils.toMiles(track.getDistance(), context));
    }

    public static void shareTrack(Track track, Context context) {
        if (Utils.isNull(track)) return;
        if (Utils.isNull(context)) return;
        // Installs without a pro licence get the upgrade dialog and no share happens.
        if (! ProtectUtils.isProLegalVersion(context)) {
            GetProVersionHelper.showDialog((context));
            return;
        }
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(currentUser)) return;
        try {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, track.getComment());
            final String NAME_USER_UUID = "track_id";
            final String NAME_SMOOTH_TRACK = "smooth_track";
            final String NAME_LOCALE = "locale";
            // The shared text is URL_MAP_TRACK with three query parameters: track_id from the
            // track UUID, smooth_track as "true" or "false" from the map smoothing setting, and
            // locale from the current user's locale code, each passed through Uri.encode. The
            // track comment becomes the subject.
            String shareMessage = PhotoTrackerBackend.URL_MAP_TRACK +
                    "?" + NAME_USER_UUID + "=" + Uri.encode(track.getUUID().toString()) +
                    "&" + NAME_SMOOTH_TRACK + "=" + Uri.encode(Boolean.valueOf(Settings.get(context).isMapSmoothTrack()).toString()) +
                    "&" + NAME_LOCALE + "=" + Uri.encode(currentUser.getLocale());
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
            context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.share_title)));
        } catch (Exception e) {
            // Any exception in building or starting the chooser, such as no activity handling the
            // intent, is only logged.
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e) );
        }
    }

    /**
     * Same pro and signed-in checks as shareTrack; the subject is picked by StringUtils.coalesce
     * from the full name and the name, and the text is URL_GET_USER with one encoded user_uuid
     * parameter.
     */
    public static void shareUser(User user, Context context) {
        if (Utils.isNull(user)) return;
        if (Utils.isNull(context)) return;
        if (! ProtectUtils.isProLegalVersion(context)) {
            GetProVersionHelper.showDialog((context));
            return;
        }
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(currentUser)) return;
        try {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(
                    android.content.Intent.EXTRA_SUBJECT,
                    StringUtils.coalesce(user.getFullName(), user.getName()));
            final String NAME_USER_UUID = "user_uuid";
            String shareMessage = PhotoTrackerBackend.URL_GET_USER +
                    "?" + NAME_USER_UUID + "=" + Uri.encode(user.getUUID().toString());
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
            context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.share_title)));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e) );
        }
    }

    /**
     * Shares the track's last recorded point; a track with no last item shares nothing.
     */
    public static void shareLastLocation(Track track, Context context) {
        if (Utils.isNull(track)) return;
        if (Utils.isNull(context)) return;
        TrackLocation lastItem = track.getLastTrackItem();
        if (Utils.isNull(lastItem)) return;
        shareGeoLocation(lastItem.getLatitude(), lastItem.getLongitude(), context);
    }

    public static void shareLocation(TrackComment trackComment, Context context) {
        if (Utils.isNull(trackComment)) return;
        shareGeoLocation(trackComment.getLatitude(), trackComment.getLongitude(), context);
    }

    /**
     * Builds a geo URI that both centres on and searches for the point: lat 48.5 and lon 2.25 give
     * "geo:48.5,2.25?q=48.5,2.25". Concatenating a Double uses Double.toString, so the separator
     * is a dot in every locale. Any null argument skips the share.
     */
    public static void shareGeoLocation(Double lat, Double lon, Context context) {
        if (Utils.isNullVarArgs(lat, lon, context)) return;
        try {
            String shareGeoMessage = "geo:" + lat + "," + lon + "?q=" + lat + "," + lon;
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(shareGeoMessage));
            context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share_location_title)));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e) );
        }
    }

    @Deprecated
    /** to all external apps */
    public static void shareLocation(double lat, double lon, Context context) {
        // Sends a long-form Google Maps link from GpsUtils.formatGoogleMap as plain text to any
        // app that accepts ACTION_SEND, rather than opening a geo view intent.
        if (Utils.isNull(context)) return;
        try {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareMessage = GpsUtils.formatGoogleMap(lat, lon, /*inShortForm*/ false);
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
            context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.share_location_title)));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e) );
        }
    }

    public static String getTrackLanguage(Track track, Context context) {
        // A null track gives an empty string, while every other missing piece falls back to the
        // default locale's language.
        if (Utils.isNull(track)) return StringUtils.EMPTY_STRING;
        Locale trackLocale = getTrackLocale(track, context);
        return trackLocale.getLanguage();
    }

    public static Locale getTrackLocale(Track track, Context context) {
        // Falls back to Locale.getDefault at each step: null track or context, no owner UUID,
        // owner absent from the local user table, or owner without a locale code; only otherwise
        // is the code resolved by LocaleHelper.
        Locale result = Locale.getDefault();
        if (Utils.isNull(track)) return result;
        if (Utils.isNull(context)) return result;
        if (Utils.isNull(track.getUserUUID())) return result;
        User trackUser = UserDbHelper.get(context).getUserById(track.getUserUUID());
        if (Utils.isNull(trackUser)) return result;
        if (Utils.isNull(trackUser.getLocale())) return result;
        result = LocaleHelper.getLocaleByCode(trackUser.getLocale());
        return result;
    }

    public static String getTrackCommentLanguage(TrackComment trackComment, Context context) {
        if (Utils.isNull(trackComment)) return StringUtils.EMPTY_STRING;
        Locale trackCommentLocale = getTrackCommentLocale(trackComment, context);
        return trackCommentLocale.getLanguage();
    }

    public static Locale getTrackCommentLocale(TrackComment trackComment, Context context) {
        // Same fallback chain as getTrackLocale, keyed by the comment author's UUID; once the
        // stored user is found, its locale code goes straight to LocaleHelper.getLocaleByCode.
        Locale result = Locale.getDefault();
        if (Utils.isNull(trackComment)) return result;
        if (Utils.isNull(context)) return result;
        if (Utils.isNull(trackComment.getUser())) return result;
        User trackCommentUser = UserDbHelper.get(context).getUserById(trackComment.getUser().getUUID());
        if (Utils.isNull(trackCommentUser)) return result;
        result = LocaleHelper.getLocaleByCode(trackCommentUser.getLocale());
        return result;
    }

    /**
     * Same pattern as getTrackCommentLanguage, using the message sender's stored user.
     */
    public static String getMessageLanguage(Message message, Context context) {
        if (Utils.isNull(message)) return StringUtils.EMPTY_STRING;
        Locale trackCommentLocale = getMessageLocale(message, context);
        return trackCommentLocale.getLanguage();
    }

    public static Locale getMessageLocale(Message message, Context context) {
        Locale result = Locale.getDefault();
        if (Utils.isNull(message)) return result;
        if (Utils.isNull(context)) return result;
        if (Utils.isNull(message.getFromUser())) return result;
        User messageUser = UserDbHelper.get(context).getUserById(message.getFromUser().getUUID());
        if (Utils.isNull(messageUser)) return result;
        result = LocaleHelper.getLocaleByCode(messageUser.getLocale());
        return result;
    }

    /**
     * Returns at once; the comment is created later, only when the user presses OK with non-blank
     * text, and Cancel does nothing. The dialog title is the short-form map text of the
     * coordinates.
     */
    public static void addLocationComment(Track track, double latitude, double longitude, Context context,
                                          SyncUploadHelper.OnFinished listener) {
        if (Utils.isNull(track)) return;
        if (Utils.isNull(context)) return;
        MessageUtils.showInputTextDialog(String.format("%s", GpsUtils.formatGoogleMap(latitude, longitude, /*shortForm*/ true)),
                StringUtils.EMPTY_STRING,
                context.getString(R.string.comment_hint), R.drawable.ic_comment, null, context,
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String text) {
                        if (StringUtils.isNullOrBlank(text)) return;
                        final TrackComment comment =
                                TrackCommentHelper.createCommentObject(
                                        track.getUUID(), text, "COMMENT_LOCATION",
                                        latitude, longitude, context);
                        if (Utils.isNull(comment)) return;
                        // The comment is saved locally before any upload attempt, so it is kept
                        // offline or after a failed upload.
                        CommentDbHelper.get(context).insert(comment);
                        final Track destTrack = track;
                        // upload only if the track is already on the server
                        if (Utils.isNull(destTrack.getServerTimeStamp()) ||
                            destTrack.getServerTimeStamp() == 0L) {
                            // A null or zero time stamp counts as not yet on the server; the
                            // listener gets the locally stored comment right away.
                            listener.onCompleted(comment);
                            return;
                        }
                        startUploadCommentToTravelTracker(comment, context, listener);
                    }
                    @Override
                    public void onCancelPressed() {
                    }
                });
    }

    /**
     * Offline or without a signed-in user it reports the local comment straight away; otherwise it
     * uploads a one-element list and reports through the same callback.
     */
    private static void startUploadCommentToTravelTracker(TrackComment trackComment, Context context, SyncUploadHelper.OnFinished callback) {
        if (Utils.isNull(trackComment)) return;
        if (Utils.isNull(context)) return;
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (! (ConnectivityStatus.isConnected(context)) || Utils.isNull(currentUser) ) {
            if (! Utils.isNull(callback)) {
                callback.onCompleted(trackComment);
            }
            return;
        }
        SyncUploadHelper.startUploadCommentsToTravelTracker(ListUtils.createSingeObjectArrayList(trackComment), context, new SyncUploadHelper.OnFinished() {
            @Override
            public void onCompleted(TrackComment trackComment) {
                // On success the callback gets the comment the upload helper passes back, since
                // this parameter shadows the outer one.
                if (! Utils.isNull(callback)) {
                    callback.onCompleted(trackComment);
                }
            }
            @Override
            public void onFailed(String message) {
                // A failed upload is still reported as onCompleted with the original local
                // comment, and the failure message is dropped.
                if (! Utils.isNull(callback)) {
                    callback.onCompleted(trackComment);
                }
            }
        });
    }

    /**
     * True only when a signed-in user exists and its UUID equals the track owner's UUID; a null
     * track, context or user gives false.
     */
    public static boolean isCurrentUserCanEditTrack(Track track, Context context) {
        if (Utils.isNull(track) || Utils.isNull(context)) {
            return false;
        }
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (Utils.isNull(currentUser)) {
            return false;
        }
        return currentUser.getUUID().equals(track.getUserUUID());
    }

    public static void updateTrackListCounterSetting(Context context) {
        if (Utils.isNull(context)) return;
        long currentTrackBadgeCounter = Settings.get(context).getBadgeTracksCounter();
        // The stored badge counter is handed to getTracksCount with a null user UUID, and whatever
        // count it returns replaces the stored value.
        long updatedTrackBadgeCounter = TrackDbHelper.get(context).getTracksCount(/*currentUserUUID*/null, currentTrackBadgeCounter);
        Settings.get(context).setBadgeTracksCounter(updatedTrackBadgeCounter);
    }

    public static void updateFeedCounterSetting(Context context) {
        if (Utils.isNull(context)) return;
        long currentFeedBadgeCounter = Settings.get(context).getBadgeFeedCounter();
        // Same read, recount and write pattern for the feed badge.
        long updatedFeedBadgeCounter = TrackDbHelper.get(context).getFeedCount(currentFeedBadgeCounter);
        Settings.get(context).setBadgeFeedCounter(updatedFeedBadgeCounter);
    }

    public static void updateFriendsCounterSetting(Context context) {
        if (Utils.isNull(context)) return;
        long currentFriendsBadgeCounter = Settings.get(context).getBadgeFriendsCounter();
        // Same pattern for the friends badge, counted by FriendDbHelper.
        long updatedFriendsBadgeCounter = FriendDbHelper.get(context).getFriendsCount(currentFriendsBadgeCounter);
        Settings.get(context).setBadgeFriendsCounter(updatedFriendsBadgeCounter);
    }

    /**
     * Keeps the altitude; null input gives null.
     */
    public static GeoPoint toGeoPoint(TrackLocation locationPoint) {
        if (Utils.isNull(locationPoint))
            return null;
        GeoPoint geoPoint =
                new GeoPoint(locationPoint.getLatitude(), locationPoint.getLongitude(), locationPoint.getAltitude());
        return geoPoint;
    }

    /**
     * Distance in meters from osmdroid's distanceToAsDouble; a null point gives 0.0, the same as
     * two equal points.
     */
    public static double distanceBetween(GeoPoint p1, GeoPoint p2) {
        if (Utils.isNull(p1) || Utils.isNull(p2))
            return 0.0;
        double distanceMeters = p1.distanceToAsDouble(p2);
        return distanceMeters;
    }

    public static GeoPoint getCurrentLocation(Context context) {
        if (Utils.isNull(context))
            return null;
        // With askConfirmation set to true the helper is asked to request confirmation; a false
        // result returns null with no fix attempted.
        if (! TrackerLocationServicesHelper.checkLocationServices(context, /*askConfirmation*/ true))
            return null;
        // The listener ignores updates, so only the location returned by this call counts; null
        // means no fix, and altitude is not carried into the GeoPoint.
        Location location =
                TrackerLocationServicesHelper.getCurrentGPSLocation(
                        context,
                        new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                            }
                        });
        if (Utils.isNull(location))
            return null;
        return new GeoPoint(location.getLatitude(), location.getLongitude());
    }
}
