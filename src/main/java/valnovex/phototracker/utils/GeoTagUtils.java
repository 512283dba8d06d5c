package valnovex.phototracker.utils;

import android.content.Context;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.model.TrackLocation;

/**
 * Reads and writes a photo's GPS position (latitude, longitude, altitude) in its EXIF data.
 */
public class GeoTagUtils {

    private static final String TAG = "GeoTagUtils";
    private static final String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";

    /**
     * The photo's GPS position, with the photo's EXIF date when it has one. Null when the file is
     * missing, can't be read, or carries no position.
     */
    public static TrackLocation getGeoTag(File file, Context context) {
        if (Utils.isNull(file) || !file.exists()) {
            return null;
        }
        try {
            ExifInterface exif = new ExifInterface(file);
            double[] latLong = exif.getLatLong();
            if (Utils.isNull(latLong)) {
                return null;
            }
            double altitude = exif.getAltitude(0);
            Date timeStamp = parseExifDate(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
            if (Utils.isNull(timeStamp)) {
                timeStamp = parseExifDate(exif.getAttribute(ExifInterface.TAG_DATETIME));
            }
            if (Utils.isNull(timeStamp)) {
                timeStamp = new Date(file.lastModified());
            }
            return new TrackLocation(latLong[1], latLong[0], altitude, timeStamp);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "getGeoTag: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return null;
    }

    /**
     * EXIF dates look like "2024:01:31 15:45:00", in the camera's local time. Null when blank or
     * unreadable.
     */
    private static Date parseExifDate(String value) {
        if (StringUtils.isNullOrBlank(value)) {
            return null;
        }
        try {
            return new SimpleDateFormat(EXIF_DATE_FORMAT, Locale.US).parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Writes the location's position and altitude into the photo's EXIF data. A null location or
     * a missing file changes nothing; a write failure is logged.
     */
    public static void setGeoTag(File file, TrackLocation location) {
        if (Utils.isNull(file) || !file.exists() || Utils.isNull(location)) {
            return;
        }
        try {
            ExifInterface exif = new ExifInterface(file);
            exif.setLatLong(location.getLatitude(), location.getLongitude());
            exif.setAltitude(location.getAltitude());
            exif.saveAttributes();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "setGeoTag: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }
}
