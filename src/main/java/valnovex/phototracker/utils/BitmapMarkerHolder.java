/*
 * Keeps one shared, lazily filled cache of recolored marker icons: start/end flags, photo icons
 * and point-of-interest pins, each tinted with the color Settings gives for my tracks, friends'
 * tracks or my private tracks. Callers get the instance through get, then call getBitmap with one
 * of the key constants. On a miss, getBitmap decodes the matching mipmap, scales it and tints it,
 * and the result is kept until clear drops the whole cache. Colors are read only when an entry is
 * built, so clear must run after those color settings change for new colors to show.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.HashMap;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;

public class BitmapMarkerHolder {

    /**
     * Single shared instance, created on the first get call and never replaced afterward.
     */
    private static BitmapMarkerHolder mBitmapMarkerHolder;
    private Context mContext;
    private HashMap<String, Bitmap> mBitmapHashMap;

    /**
     * Only the context from the first call is kept; contexts passed later are ignored because the
     * instance already exists.
     */
    public static BitmapMarkerHolder get(Context context) {
        if(mBitmapMarkerHolder == null) {
            mBitmapMarkerHolder = new BitmapMarkerHolder(context);
        }
        return mBitmapMarkerHolder;
    }

    private BitmapMarkerHolder(Context context) {
        mContext = context;
        clear();
    }

    /**
     * The start/end flag is scaled to fit a height of 70, then tinted by changeBitmapColorReplaced
     * using only the given color, unlike the photo and POI icons, which swap black pixels for the
     * color.
     */
    private Bitmap loadStartEndBitmap(int imageColor) {
        Bitmap result;
        result = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_flag_black);
        result = BitmapUtils.scaleToFitHeight(result, 70);
        result = BitmapUtils.changeBitmapColorReplaced(result, imageColor);
        return result;
    }
    private Bitmap loadPhotoBitmap(int imageColor) {
        Bitmap result;
        result = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_photo_black);
        result = BitmapUtils.scaleToFitHeight(result, 50);
        result = BitmapUtils.replaceBitmapColor(result, Color.BLACK, imageColor);
        return result;
    }
    /**
     * The POI pin is the largest marker, fitting a height of 90, against 70 for flags and 50 for
     * photos.
     */
    private Bitmap loadPOIBitmap(int imageColor) {
        Bitmap result;
        result = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_location_3);
        result = BitmapUtils.scaleToFitHeight(result, 90);
        result = BitmapUtils.replaceBitmapColor(result, Color.BLACK, imageColor);
        return result;
    }

    /**
     * Returns the cached bitmap for key and builds it on a miss. An unknown key matches no case,
     * so the call returns null, nothing is stored, and the next call tries again. A null key
     * reaches the switch and throws NullPointerException.
     */
    public Bitmap getBitmap(String key) {
        Bitmap value = mBitmapHashMap.get(key);
        if( Utils.isNull(value) ) {
            switch(key) {
                case START_END_MY_TRACKS:
                    value = loadStartEndBitmap(Settings.get(mContext).getOtherTracksMyTracksColor());
                    break;
                case START_END_FRIENDS_TRACKS:
                    value = loadStartEndBitmap(Settings.get(mContext).getOtherTracksFriendTracksColor());
                    break;
                case START_END_MY_PRIVATE_TRACKS:
                    value = loadStartEndBitmap(Settings.get(mContext).getOtherTracksMyPrivateTracksColor());
                    break;
                case POI_MY:
                    value = loadPOIBitmap(Settings.get(mContext).getOtherTracksMyTracksColor());
                    break;
                case POI_FRIENDS:
                    value = loadPOIBitmap(Settings.get(mContext).getOtherTracksFriendTracksColor());
                    break;
                case POI_MY_PRIVATE:
                    value = loadPOIBitmap(Settings.get(mContext).getOtherTracksMyPrivateTracksColor());
                    break;
                    case PHOTO_MY_TRACKS:
                        value = loadPhotoBitmap(Settings.get(mContext).getOtherTracksMyTracksColor());
                        break;
                    case PHOTO_FRIENDS_TRACKS:
                        value = loadPhotoBitmap(Settings.get(mContext).getOtherTracksFriendTracksColor());
                        break;
                    case PHOTO_MY_PRIVATE_TRACKS:
                        value = loadPhotoBitmap(Settings.get(mContext).getOtherTracksMyPrivateTracksColor());
                        break;
            }
            // Only non-null results are cached, so a failed decode is retried on the next request.
            if( !Utils.isNull(value) ) {
                mBitmapHashMap.put(key, value);
            }
        }
        return value;
    }

    /**
     * Swaps in a new empty map rather than emptying the old one, so every key is rebuilt with the
     * current Settings colors on its next request.
     */
    public void clear(){
        mBitmapHashMap = new HashMap<>();
    }

    public static final String START_END_MY_TRACKS = "START_END_MY_TRACKS";
    public static final String START_END_FRIENDS_TRACKS = "START_END_FRIENDS_TRACKS";
    public static final String START_END_MY_PRIVATE_TRACKS = "START_END_MY_PRIVATE_TRACKS";
    public static final String POI_MY = "POI_MY";
    public static final String POI_FRIENDS = "POI_FRIENDS";
    public static final String POI_MY_PRIVATE = "POI_MY_PRIVATE";
    public static final String PHOTO_MY_TRACKS = "PHOTO_MY_TRACKS";
    public static final String PHOTO_FRIENDS_TRACKS = "PHOTO_FRIENDS_TRACKS";
    public static final String PHOTO_MY_PRIVATE_TRACKS = "PHOTO_MY_PRIVATE_TRACKS";

}
