/*
 * Builds the strings the VK upload uses: an HTML signature that links to the app's store page, and
 * album names made from the object's type and start date. The helper compares album lookups
 * against ALBUM_ID_NOT_DEFINED to decide whether to create the album.
 */
package valnovex.phototracker.vk;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import valnovex.phototracker.R;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class VKUtils {
    /**
     * The album id the helper checks for to decide that an album must be created.
     */
    public final static int ALBUM_ID_NOT_DEFINED = -1;

// Track and POI have different album names
    private static final String TRAVEL_TRACKER_ALBUM_PREFIX = "Travel_Tracker";
    /**
     * Starts with the track prefix, so POI album names are the track prefix followed by "_POI".
     */
    private static final String TRAVEL_TRACKER_ALBUM_PREFIX_POI = "Travel_Tracker_POI";

    /**
     * The prefix leaves the href value open; this closes it with the quote and '>', then adds the
     * app name and "</a>".
     */
    public static String getTravelTrackerSignatureString(Context context) {
        return getTravelTrackerSignaturePrefixString(context) + "\">" + context.getResources().getString(R.string.app_name) + "</a>";
    }

    public static String getTravelTrackerSignaturePrefixString(Context context) {
        return "Recorded by: <a href=\"" + context.getResources().getString(R.string.app_play_market_link_free);
    }

    /**
     * The same prefix with two newlines in front, to set it apart from text placed before it.
     */
    public static String getTravelTrackerSignaturePrefixStringWithNL(Context context) {
        return "\n\n" + getTravelTrackerSignaturePrefixString(context);
    }

    /**
     * A null date gives an empty suffix. Otherwise the result is day-month-year, with day and
     * month padded to two digits. For example, day 5 and Calendar month 2 give "05-03-" followed
     * by the year, which %02d leaves as it is when it has four digits.
     */
    private static String getDateSuffix(Date startDate) {
        if (Utils.isNull(startDate))
            return StringUtils.EMPTY_STRING;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);

        int day = calendar.get(Calendar.DAY_OF_MONTH); // ( + 1 for month below ) because month index is zero-based (January is 0)
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        return String.format(Locale.getDefault(), "%02d", day) + "-" +
                String.format(Locale.getDefault(), "%02d", month) + "-" +
                String.format(Locale.getDefault(), "%02d", year);
    }

    /**
     * A null object gives an empty name. A POI gets the POI prefix and anything else gets the
     * track prefix, followed by "_" and the date suffix, so a missing start time leaves the name
     * ending in "_".
     */
    public static String getAlbumName(UploadTrackPhotoSupport obj) {
        if (Utils.isNull(obj))
            return StringUtils.EMPTY_STRING;
        String prefix;
        if (obj instanceof POI)
            prefix = TRAVEL_TRACKER_ALBUM_PREFIX_POI;
        else
            prefix = TRAVEL_TRACKER_ALBUM_PREFIX;
        return prefix + "_" + getDateSuffix(obj.getStartTime());
    }

}
