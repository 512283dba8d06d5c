/*
 * Turns a track photo reference into a Bitmap, either by downloading and decoding a single URL or,
 * for a TrackPhoto, by trying a fixed chain of sources until one yields an image. The chain reads
 * the photo's own local file first, then its VK, MailRU, Flickr and Google Photos copies in that
 * order. Each remote step reads its cache file if one exists and otherwise fetches from that
 * service's URL through BitmapUtils.getBitmapByUrl, with the cache file passed along. A null
 * result means every available source was absent or failed.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.flickr.Flickr;
import valnovex.phototracker.googlephotos.GooglePhotos;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserHelper;

public class BitmapTrackUtils {

    private final static String TAG = "BitmapTrackUtils";

    /**
     * Returns null without any network call when the URL is blank, the context is null or UrlUtils
     * rejects the URL. Otherwise the downloaded bytes are decoded, which also gives null if they
     * are not a decodable image.
     */
    public static Bitmap loadTrackBitmap(String photoUrl, Context context) throws IOException {
        Bitmap bitmap = null;
        if( !StringUtils.isNullOrBlank(photoUrl) && !Utils.isNull(context) ) {
            if( UrlUtils.isValidUrl(photoUrl) ) {
                byte[] bytes = UrlUtils.getUrlBytes(photoUrl);
                if (!Utils.isNull(bytes)) {
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            }
        }
        return bitmap;
    }

    /**
     * A null photo or context gives null at once. The quality setting applies only to reads of
     * local and cache files, not to bitmaps fetched by URL.
     */
    public static Bitmap loadTrackBitmap(TrackPhoto photo, BitmapUtils.BitmapQuality bitmapQuality, Context context) throws IOException {
        if( Utils.isNull(photo) || Utils.isNull(context) ) {
            return null;
        }

        Bitmap result = BitmapUtils.readBitmap(FileUtils.getPhotoFile(photo.getPhotoFileName(), context), bitmapQuality);
        if( !Utils.isNull(result) ) {
            return result;
        }

        // TODO refactor this code. remove duplicating
        if( !StringUtils.isNullOrBlank( photo.getVKPhotoid() ) ) {
            File file = FileUtils.getCachePhotoFile(FileTrackUtils.getVKFileName(photo), context);
            if (file != null && file.exists()) {
                result = BitmapUtils.readBitmap(file, bitmapQuality);
            }
            if (Utils.isNull(result)) {
                result = BitmapUtils.getBitmapByUrl(file, photo.getVKSrc_large());
            }
        }

        if( !Utils.isNull(result) ) {
            return result;
        }

        if( !StringUtils.isNullOrBlank( photo.getMailRUPhotoid() ) ) {
            File file = FileUtils.getCachePhotoFile(FileTrackUtils.getMailRUFileName(photo), context);
            if (file != null && file.exists()) {
                result = BitmapUtils.readBitmap(file, bitmapQuality);
            }
            if (Utils.isNull(result)) {
                result = BitmapUtils.getBitmapByUrl(file, photo.getMailRUSrc());
            }
        }

        if( !Utils.isNull(result) ) {
            return result;
        }

        if( !StringUtils.isNullOrBlank( photo.getFlickrPhotoid() ) ) {
            File file = FileUtils.getCachePhotoFile(FileTrackUtils.getFlickrFileName(photo), context);
            if (file != null && file.exists()) {
                result = BitmapUtils.readBitmap(file, bitmapQuality);
            }
            if (Utils.isNull(result)) {
                // Flickr builds its URL from the photo id through Flickr.getPhotoUrl instead of a
                // stored source field.
                result = BitmapUtils.getBitmapByUrl(file, Flickr.getPhotoUrl(photo.getFlickrPhotoid(), context));
            }
        }

        if( !Utils.isNull(result) ) {
            return result;
        }

        if( !StringUtils.isNullOrBlank( photo.getGooglePhotosPhotoid() ) ) {
            File file = FileUtils.getCachePhotoFile(FileTrackUtils.getGoogleFileName(photo), context);
            if (file != null && file.exists()) {
                result = BitmapUtils.readBitmap(file, bitmapQuality);
            }
            // Google Photos needs a current user with a stored refresh token, and a fresh access
            // token must be obtained before the photo URL is requested. If any of these steps
            // fails, the result stays null.
            if (Utils.isNull(result)) {
                GooglePhotos googlePhotosUtils = new GooglePhotos(context);
                User currentUser = CurrentUser.get(context).getCurrentUser();
                if (!Utils.isNull(currentUser)) {
                    if (!StringUtils.isNullOrBlank(UserHelper.getGooglePhotosRefreshToken(currentUser))) {
                        googlePhotosUtils.setRefreshToken(UserHelper.getGooglePhotosRefreshToken(currentUser));
                        if (googlePhotosUtils.getRemoteAccessToken()) {
                            result = BitmapUtils.getBitmapByUrl(file, googlePhotosUtils.getPhotoURL(photo));
                        }
                    }
                }
            }
        }
        // Reached after every earlier source returned null, holding whatever the Google Photos
        // step produced, or null if it was skipped or failed.
        return result;

        }
}
