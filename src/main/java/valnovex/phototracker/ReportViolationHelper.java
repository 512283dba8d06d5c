/*
 * Builds violation reports for photos, comments, users, tracks, donation messages, POIs and map
 * places, and hands them to EMailHelper as an email. Each public method returns early on null
 * input and formats the object's identifying fields as newline-prefixed "Label: value" lines. It
 * then passes these, with a localized violation title, to reportViolation. That method builds the
 * subject with an edition suffix and places the details between separator lines, followed by the
 * EMailUtils and EMailTrackUtils suffixes.
 */
package valnovex.phototracker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import valnovex.phototracker.firebase.DonationMessage;
import valnovex.phototracker.flickr.FlickrHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.model.BasePhoto;
import valnovex.phototracker.model.MapPlaceInfo;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.EMailHelper;
import valnovex.phototracker.utils.EMailUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class ReportViolationHelper {

    /**
     * Dispatches on the runtime type and checks TrackPhoto first; a photo of any other type
     * produces no report. The track is used only for a TrackPhoto.
     */
    public static void reportPhoto(BasePhoto photo, @Nullable Track track, @NonNull Context context) {
        if( Utils.isNull(photo) )
            return;

        if( photo instanceof TrackPhoto ) { // attached photo in track
            reportTrackPhoto((TrackPhoto)photo, track, context);
        }
        else if( photo instanceof FlickrPhoto ) {
            reportFlickrPhoto((FlickrPhoto)photo, context);
        }

    }

    public static void reportTrackPhoto(TrackPhoto photo, @Nullable Track track, @NonNull Context context) {
        if( Utils.isNull(photo) )
            return;

        // The comment and track id lines are added only when present, so a photo with a blank
        // comment and no track yields just the Name line.
        String body = "\nName: " + photo.getName()
                + ( !StringUtils.isNullOrBlank(photo.getComment()) ? "\nComment: " + photo.getComment() : "")
                + ( !Utils.isNull(track)  ? "\nTrack id: " + track.getUUID().toString() : "");

        reportViolation(context.getString(R.string.photo_violation), body, context);
    }

    public static void reportFlickrPhoto(FlickrPhoto photo, @NonNull Context context) {
        if( Utils.isNull(photo) )
            return;

        // The Flickr id and URL lines are also optional; getPhotoUrl is evaluated twice, once for
        // the blank test and once for the text.
        String body = "\nName: " + photo.getName()
                + ( !StringUtils.isNullOrBlank(photo.getComment()) ? "\nComment: " + photo.getComment() : "")
                + ( !StringUtils.isNullOrBlank(photo.getFlickrPhotoid()) ? "\nFlickr id: " + photo.getFlickrPhotoid() : "")
                + ( !StringUtils.isNullOrBlank(FlickrHelper.getPhotoUrl(photo, context)) ? "\nFlickr Url: " + FlickrHelper.getPhotoUrl(photo, context) : "");

        reportViolation(context.getString(R.string.photo_violation), body, context);
    }

    public static void reportTrackComment(TrackComment comment, @NonNull Context context) {
        if( Utils.isNull(comment) )
            return;

        // Nothing here is optional: the comment text, its id and its track id always appear.
        String body = "\nComment: " + comment.getComment()
                + "\nId: " + comment.getUUID().toString()
                + "\nTrack id: " + comment.getTrackUUID().toString();

        reportViolation(context.getString(R.string.track_comment_violation), body, context);
    }

    public static void reportUser(User user, @NonNull Context context) {
        if( Utils.isNull(user) )
            return;

        // StringUtils.coalesce chooses between the full name and the plain name, with the full
        // name given first.
        String body = "\nUser Name: " + StringUtils.coalesce(user.getFullName(), user.getName())
                + "\nUser Id: " + user.getUUID().toString();

        reportViolation(context.getString(R.string.user_violation), body, context);
    }

    public static void reportTrack(Track track, @NonNull Context context) {
        if( Utils.isNull(track) )
            return;

        String body = "\nTrack id: " + track.getUUID().toString()
                + "\nTrack comment: " + track.getComment();

        reportViolation(context.getString(R.string.track_violation), body, context);
    }

    public static void reportDonationMessage(DonationMessage donationMessage, @NonNull Context context) {
        if( Utils.isNull(donationMessage) )
            return;

        String body = "\nAuthor: " + donationMessage.getAuthorName()
                + "\nMessage: " + donationMessage.getMessage();

        reportViolation(context.getString(R.string.donation_message_violation), body, context);
    }

    public static void reportPOI(POI poi, @NonNull Context context) {
        if( Utils.isNull(poi) )
            return;

        String body = "\nPOI id: " + poi.getUUID().toString()
                + "\nPOI description: " + poi.getDescription();

        reportViolation(context.getString(R.string.poi_violation), body, context);
    }

    public static void reportMapPlaceInfo(MapPlaceInfo mapPlaceInfo, @NonNull Context context) {
        if( Utils.isNull(mapPlaceInfo) )
            return;

        String body = "\nPlace_id: " + mapPlaceInfo.getPlace_id().toString()
                + "\nDisplay_name: " + mapPlaceInfo.getDisplay_name();

        reportViolation(context.getString(R.string.map_place_info_violation), body, context);
    }

    /**
     * The legal pro check runs first, so the illegal suffix appears only when isProVersion holds
     * but isProLegalVersion does not; when neither holds, the suffix is empty. The subject is
     * email_title formatted with that suffix, then ". " and the violation title. The body opens
     * with blank lines above the marked block, which asks the sender not to edit the details.
     */
    private static void reportViolation(String violationDest, String violationObjectDetails, @NonNull Context context) {
        if( Utils.isNull(context) )
            return;
        String proSpecification = StringUtils.EMPTY_STRING;
        if( ProtectUtils.isProLegalVersion(context) ) proSpecification = context.getString(R.string.pro_suffix);
        else
        if( ProtectUtils.isProVersion() ) proSpecification = context.getString(R.string.pro_illegal_suffix);

        EMailHelper.sendEMail(context.getString(R.string.email_title, proSpecification) + ". " + violationDest
                , StringUtils.EMPTY_STRING
                + "\n\n\n-----------------------------------------------------------"
                + "\nViolation object details.\nPlease don't change information below"
                + "\n-----------------------------------------------------------"
                + violationObjectDetails
                + "\n-----------------------------------------------------------"
                + EMailUtils.getEMailSuffix(context)
                + EMailTrackUtils.getEMailSuffix(context)
         , context);
    }

}
