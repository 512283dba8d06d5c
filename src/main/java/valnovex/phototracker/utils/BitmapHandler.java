package valnovex.phototracker.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.utils.BitmapUtils.BitmapQuality;

/**
 * Loads track photo and URL bitmaps for the AsyncBitmapLoader tasks and keeps the results in a
 * memory cache (an eighth of the heap), keyed by source, quality and size. Photos are read by
 * BitmapTrackUtils (local file first, then the photo clouds); URL images are also kept on disk in
 * the photo cache folder. Called off the UI thread; failures give null.
 */
public class BitmapHandler {

    private static final String TAG = "BitmapHandler";
    private static final String URL_CACHE_PREFIX = "url_";

    private static BitmapHandler sBitmapHandler;

    private final Context mContext;
    private final LruCache<String, Bitmap> mMemoryCache;

    public static synchronized BitmapHandler get(Context context) {
        if (Utils.isNull(sBitmapHandler)) {
            sBitmapHandler = new BitmapHandler(context.getApplicationContext());
        }
        return sBitmapHandler;
    }

    private BitmapHandler(Context context) {
        mContext = context;
        int cacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    //--------------------------------- Track photos ---------------------------------

    /**
     * The photo decoded at the given quality (null quality means original size).
     */
    public Bitmap getBitmap(TrackPhoto photo, BitmapQuality quality) {
        if (Utils.isNull(photo)) {
            return null;
        }
        String key = getPhotoKey(photo, quality);
        Bitmap result = getCached(key);
        if (!Utils.isNull(result)) {
            return result;
        }
        try {
            result = BitmapTrackUtils.loadTrackBitmap(photo, quality, mContext);
        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "getBitmap: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        putCached(key, result);
        return result;
    }

    /**
     * The photo scaled to the width for the current orientation: width in landscape,
     * widthPortrait in portrait.
     */
    public Bitmap getBitmapScaleToFitWidth(TrackPhoto photo, int width, int widthPortrait, BitmapQuality quality) {
        if (Utils.isNull(photo)) {
            return null;
        }
        int newWidth = getWidthForOrientation(width, widthPortrait);
        if (newWidth <= 0) {
            return getBitmap(photo, quality);
        }
        String key = getPhotoKey(photo, quality) + "|w" + newWidth;
        Bitmap result = getCached(key);
        if (!Utils.isNull(result)) {
            return result;
        }
        result = BitmapUtils.scaleToFitWidth(getBitmap(photo, quality), newWidth);
        putCached(key, result);
        return result;
    }

    /**
     * The photo scaled so that its shorter side is size pixels, e.g. for round map markers that
     * crop a centred square.
     */
    public Bitmap getBitmapScaleToSize(TrackPhoto photo, int size, BitmapQuality quality) {
        if (Utils.isNull(photo)) {
            return null;
        }
        String key = getPhotoKey(photo, quality) + "|s" + size;
        // getCircleBitmap recycles what it is given, so callers always get a copy of the cached
        // bitmap.
        Bitmap result = getCached(key);
        if (!Utils.isNull(result)) {
            return BitmapUtils.createCopyBitmap(result);
        }
        Bitmap source = getBitmap(photo, quality);
        if (Utils.isNull(source) || size <= 0) {
            return BitmapUtils.createCopyBitmap(source);
        }
        result = source.getWidth() <= source.getHeight()
                ? BitmapUtils.scaleToFitWidth(source, size)
                : BitmapUtils.scaleToFitHeight(source, size);
        putCached(key, result);
        return BitmapUtils.createCopyBitmap(result);
    }

    //--------------------------------- URL images ---------------------------------

    /**
     * The image at the URL, read from the disk cache or downloaded into it.
     */
    public Bitmap getBitmapOriginalByURL(String url) {
        if (StringUtils.isNullOrBlank(url)) {
            return null;
        }
        String key = "url|" + url;
        Bitmap result = getCached(key);
        if (!Utils.isNull(result)) {
            return result;
        }
        try {
            File cacheFile = FileUtils.getCachePhotoFile(getUrlFileName(url), mContext);
            if (!Utils.isNull(cacheFile) && cacheFile.exists()) {
                result = BitmapUtils.readBitmap(cacheFile);
            }
            if (Utils.isNull(result)) {
                result = Utils.isNull(cacheFile)
                        ? BitmapTrackUtils.loadTrackBitmap(url, mContext)
                        : BitmapUtils.getBitmapByUrl(cacheFile, url);
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "getBitmapOriginalByURL: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        putCached(key, result);
        return result;
    }

    public Bitmap getBitmapScaleToFitWidth(String url, int width, int widthPortrait) {
        if (StringUtils.isNullOrBlank(url)) {
            return null;
        }
        int newWidth = getWidthForOrientation(width, widthPortrait);
        if (newWidth <= 0) {
            return getBitmapOriginalByURL(url);
        }
        String key = "url|" + url + "|w" + newWidth;
        Bitmap result = getCached(key);
        if (!Utils.isNull(result)) {
            return result;
        }
        result = BitmapUtils.scaleToFitWidth(getBitmapOriginalByURL(url), newWidth);
        putCached(key, result);
        return result;
    }

    //--------------------------------- Helpers ---------------------------------

    private int getWidthForOrientation(int width, int widthPortrait) {
        int orientation = mContext.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT ? widthPortrait : width;
    }

    private static String getPhotoKey(TrackPhoto photo, BitmapQuality quality) {
        return "photo|" + photo.getPhotoFileName() + "|" + photo.getVKPhotoid() + "|" + photo.getFlickrPhotoid()
                + "|" + photo.getGooglePhotosPhotoid() + "|" + photo.getMailRUPhotoid()
                + "|q" + (Utils.isNull(quality) ? 0 : quality.getValue());
    }

    /**
     * A stable file name for the URL (a name-based UUID of its bytes).
     */
    private static String getUrlFileName(String url) {
        return URL_CACHE_PREFIX + UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private Bitmap getCached(String key) {
        Bitmap bitmap = mMemoryCache.get(key);
        if (!Utils.isNull(bitmap) && bitmap.isRecycled()) {
            mMemoryCache.remove(key);
            return null;
        }
        return bitmap;
    }

    private void putCached(String key, Bitmap bitmap) {
        if (Utils.isNull(bitmap) || bitmap.isRecycled()) {
            return;
        }
        mMemoryCache.put(key, bitmap);
    }
}
