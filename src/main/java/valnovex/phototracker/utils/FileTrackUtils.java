/*
 * Derives cache file names for a track photo from its per-service identifiers and finds which
 * cached copy is on disk. VK, Google Photos and Mail.ru names carry a service prefix and are
 * joined with underscores, while the Flickr name is the bare Flickr photo id. getCachePhotoFile
 * tries the services in the order VK, Flickr, Google Photos, Mail.ru, asking FileUtils for the
 * cache path of each service that has an id.
 */
package valnovex.phototracker.utils;

import android.content.Context;

import java.io.File;

import valnovex.phototracker.model.TrackPhoto;

public class FileTrackUtils {

    private final static String VK_PREFIX = "vk";
    private final static String GOOGLEPHOTOS_PREFIX = "googlephotos";
    private final static String MAILRU_PREFIX = "mailru";

    public static String getVKFileName(TrackPhoto photo) {
        // For example, VK id 123 and file name a.jpg give "vk_123_a.jpg".
        return VK_PREFIX + "_" + photo.getVKPhotoid() + "_" + photo.getPhotoFileName();
    }

    public static String getGoogleFileName(TrackPhoto photo) {

        return GOOGLEPHOTOS_PREFIX + "_" + photo.getGooglePhotosShareToken() + "_" + photo.getPhotoFileName();
    }

    public static String getFlickrFileName(TrackPhoto photo) {

        return photo.getFlickrPhotoid();
    }

    public static String getMailRUFileName(TrackPhoto photo) {

        return MAILRU_PREFIX + "_" + photo.getMailRUAlbumId() + "_" + photo.getMailRUPhotoid();
    }

    public static File getCachePhotoFile(TrackPhoto photo, Context context) {

        File cachedFile = null;

        // Cache folder contains downloaded files from different sources
        // Trying to get any file as cached file by priority

        if( !StringUtils.isNullOrBlank( photo.getVKPhotoid())) {
            cachedFile = FileUtils.getCachePhotoFile(getVKFileName(photo), context);
        }
        // A candidate is returned early only if it exists on disk; otherwise the search falls
        // through to the next service.
        if( !Utils.isNull(cachedFile) && cachedFile.exists() )
            return cachedFile;

        if( !StringUtils.isNullOrBlank( photo.getFlickrPhotoid())) {
            cachedFile = FileUtils.getCachePhotoFile(getFlickrFileName(photo), context);
        }
        if( !Utils.isNull(cachedFile) &&cachedFile.exists() )
            return cachedFile;

        if( !StringUtils.isNullOrBlank( photo.getGooglePhotosPhotoid())) {
            cachedFile = FileUtils.getCachePhotoFile(getGoogleFileName(photo), context);
        }
        if( !Utils.isNull(cachedFile) &&cachedFile.exists() )
            return cachedFile;

        if( !StringUtils.isNullOrBlank( photo.getMailRUPhotoid())) {
            cachedFile = FileUtils.getCachePhotoFile(getMailRUFileName(photo), context);
        }

        // The Mail.ru candidate is returned without an existence check. If no Mail.ru id is set,
        // this is the last non-existent candidate or null, so callers must check both null and
        // exists.
        return cachedFile;
    }
}
