/*
 * Loads, converts and reshapes Android bitmaps. It downloads an image into a file, decodes files
 * from the photo or attachment folders with optional subsampling and EXIF rotation, and scales,
 * tints, recolors and crops bitmaps to a circle. It also converts bitmaps to and from PNG bytes,
 * drawables and text. Loading by name goes through loadBitmap, which resolves the file with
 * FileUtils and hands it to readBitmap to decode and rotate. The conversion methods return null
 * for null input and catch exceptions and OutOfMemoryError, logging them and returning whatever
 * result they have, so callers must check for null instead of expecting exceptions.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.sanselan.util.Debug;

public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /**
     * Downloads the bytes with UrlUtils, overwrites bitmapFile with them, then decodes the same
     * in-memory bytes rather than rereading the file. Returns null for a null file or URL, a null
     * download, bytes that do not decode, or any caught error; the declared IOException is logged
     * here instead of thrown.
     */
    public static Bitmap getBitmapByUrl(File bitmapFile, String url) throws IOException {
        if (Utils.isNull(bitmapFile) || Utils.isNull(url)) {
            return null;
        }
        Bitmap result = null;
        try {
            byte[] bitmapContent = UrlUtils.getUrlBytes(url);
            if (!Utils.isNull(bitmapContent)) {
                // The boolean result is ignored; if the file stays unwritable, the
                // FileOutputStream throws and the catch below logs it.
                bitmapFile.setWritable(true);
                try (BufferedOutputStream osBitmap = new BufferedOutputStream(new FileOutputStream(bitmapFile))) {
                    osBitmap.write(bitmapContent);
                    osBitmap.flush();
                }

                // The file is already written by this point, so bytes that are not an image still
                // leave a file on disk while the result is null.
                result = BitmapFactory.decodeByteArray(bitmapContent, 0, bitmapContent.length);
            }
        }
        catch (OutOfMemoryError e) {
            Log.e(TAG, "getBitmapByUrl.OutOfMemoryError. File: " + bitmapFile.getName() + ". " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        catch (Exception e) {
            Log.e(TAG, "getBitmapByUrl: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return result;
    }

    /**
     * These overloads default to the pictures folder and to a null quality, which decodes at full
     * size.
     */
    public static Bitmap loadBitmap(String fileName, Context context) throws IOException {
        return loadBitmap(fileName, BitmapSourceTypes.PICTURES_DIRECTORY, null, context);
    }
    public static Bitmap loadBitmap(String file, BitmapQuality bitmapQuality, Context context) throws IOException {
        return loadBitmap(file, BitmapSourceTypes.PICTURES_DIRECTORY, bitmapQuality, context);
    }
    public static Bitmap loadBitmap(String file, BitmapSourceTypes sourceType, Context context) throws IOException {
        return loadBitmap(file, sourceType, null, context);
    }

    /**
     * Resolves the name to a file in the chosen folder and decodes it with readBitmap; any source
     * type other than ATTACHMENTS_DIRECTORY resolves to the photo folder.
     */
    public static Bitmap loadBitmap(String file, BitmapSourceTypes sourceType, BitmapQuality bitmapQuality, Context context) throws IOException {
        if (Utils.isNull(file) || Utils.isNull(context)) {
            return null;
        }
        File bitmapFile;
        switch (sourceType) {
            case ATTACHMENTS_DIRECTORY: bitmapFile = FileUtils.getAttachmentFile(file, context); break;
            case PICTURES_DIRECTORY:
            default: bitmapFile = FileUtils.getPhotoFile(file, context);
        }
        return readBitmap(bitmapFile, bitmapQuality);
    }

    /**
     * Uses the same folder choice as loadBitmap but returns the File without decoding it, and
     * without the null checks loadBitmap makes.
     */
    public static File getFile(String file, BitmapSourceTypes sourceType, Context context) {
        File file2;
        switch (sourceType) {
            case ATTACHMENTS_DIRECTORY: file2 = FileUtils.getAttachmentFile(file, context); break;
            case PICTURES_DIRECTORY:
            default: file2 = FileUtils.getPhotoFile(file, context);
        }
        return file2;
    }

    public static Bitmap readBitmap(File file) throws IOException {
        return readBitmap(file, null);
    }

    /**
     * Decodes the file, optionally subsampled, then rotates it to match its EXIF orientation tag.
     * Returns null when the file is null, missing or not decodable.
     */
    public static Bitmap readBitmap(File file, BitmapQuality bitmapQuality) throws IOException {
        if (Utils.isNull(file) || !file.exists()) {
            return null;
        }
        Bitmap result = null;
        Bitmap source = null;
        try {
            if (!Utils.isNull(bitmapQuality)) {
                BitmapFactory.Options options=new BitmapFactory.Options();
                // The quality value becomes the sample size: GOOD (4) decodes a 4000x3000 photo as
                // 1000x750.
                options.inSampleSize = bitmapQuality.getValue();
                source = BitmapFactory.decodeFile(file.getPath(), options);
            }
            else {
                source = BitmapFactory.decodeFile(file.getPath());
            }

            if (Utils.isNull(source)) { return null; }
            // Assigned before the EXIF read so that a failure while reading EXIF or rotating still
            // returns the unrotated decode.
            result = source;

            ExifInterface ei = new ExifInterface(file.getPath());

            // This holds the raw EXIF orientation code, not an angle; exifToDegrees converts it.
            float angle = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Any nonzero code enters this branch, including ORIENTATION_NORMAL, the default when
            // the tag is absent. Codes other than the three rotations give 0 degrees and produce a
            // same-size copy.
            if (angle != 0) {
                int degrees = exifToDegrees((int)angle);
                Matrix matrix = new Matrix();
                matrix.preRotate(degrees);

                // A 90 or 270 degree rotation swaps the dimensions, so 4000x3000 becomes
                // 3000x4000; the true flag enables filtering.
                result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            }
        }
        catch (OutOfMemoryError e) {
            Log.e(TAG, "readBitmap.OutOfMemoryError. File: " + file.getName() + ". " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        catch (Exception e) {}
        return result;
    }

    /**
     * Only the pure rotation codes map to angles; mirrored and transposed codes return 0, so flips
     * are not applied.
     */
    private static int exifToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
        }
        return 0;
    }

    /**
     * Keeps the aspect ratio: a 1000x500 source scaled to width 200 has factor 0.2 and height 100,
     * truncated toward zero by the int cast.
     */
    public static Bitmap scaleToFitWidth(Bitmap source, int newWidth) {
        if (Utils.isNull(source)) { return null; }
        Bitmap result = null;
        try {
            float factor = (newWidth) / (float)source.getWidth();
            result = Bitmap.createScaledBitmap(source, newWidth, (int)(source.getHeight() * factor), true);
        }
        catch (OutOfMemoryError e) {
            Log.e(TAG, "scaleToFitWidth.OutOfMemoryError: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        catch (Exception e) {
            Log.e(TAG, "scaleToFitWidth: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return result;
    }
    /**
     * Mirror of scaleToFitWidth: a 1000x500 source scaled to height 250 has factor 0.5 and width
     * 500.
     */
    public static Bitmap scaleToFitHeight(Bitmap source, int newHeight) {
        if (Utils.isNull(source)) { return null; }
        Bitmap result = null;
        try {
            float factor = (newHeight) / (float)source.getHeight();
            result = Bitmap.createScaledBitmap(source, (int)(source.getWidth() * factor), newHeight, true);
        }
        catch (OutOfMemoryError e) {
            Log.e(TAG, "scaleToFitHeight.OutOfMemoryError: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        catch (Exception e) {
            Log.e(TAG, "scaleToFitHeight: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return result;
    }
    /**
     * Encodes as PNG, which is lossless and keeps alpha, so decoding the result with getBitmap
     * gives back the same pixels.
     */
    public static byte[] getByteArray(Bitmap source) {
        if (Utils.isNull(source)) { return null; }
        byte[] result = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            source.compress(Bitmap.CompressFormat.PNG, 100/*means best quality*/, stream);
            result = stream.toByteArray();
        }
        catch (OutOfMemoryError e) {
            Log.e(TAG, "getByteArray.OutOfMemoryError: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        catch (Exception e) {
            Log.e(TAG, "getByteArray: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return result;
    }
    /**
     * Inverse of getByteArray; returns null for bytes BitmapFactory cannot decode.
     */
    public static Bitmap getBitmap(byte[] source) {
        if (Utils.isNull(source)) { return null; }
        Bitmap result = null;
        try {
            result = BitmapFactory.decodeByteArray(source, 0, source.length);
        }
        catch (OutOfMemoryError e) {
            Log.e(TAG, "getBitmap.OutOfMemoryError: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        catch (Exception e) {
            Log.e(TAG, "getBitmap: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return result;
    }

    // the 'hole' remains
    public static Bitmap changeBitmapColorReplaced(Bitmap sourceBitmap, int color) {
        // SRC_IN keeps the filter color wherever the pixel has alpha, so every visible pixel
        // becomes the flat color and transparent areas stay transparent.
        return changeBitmapColor(sourceBitmap, color, PorterDuff.Mode.SRC_IN);
    }
    // image masked
    public static Bitmap changeBitmapColorMasked(Bitmap sourceBitmap, int color) {
        // MULTIPLY multiplies each channel, alpha included, by the color, so shading survives:
        // white becomes the color and black stays black.
        return changeBitmapColor(sourceBitmap, color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Works on a mutable ARGB_8888 copy, so the caller's bitmap is left unchanged. Returns null if
     * the copy or drawing fails.
     */
    private static Bitmap changeBitmapColor(Bitmap sourceBitmap, int color, PorterDuff.Mode blendMode) {
        if (Utils.isNull(sourceBitmap)) {
            return null;
        }
        Bitmap resultBitmap = null;
        try {
            resultBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Paint paint = new Paint();
            ColorFilter filter = new PorterDuffColorFilter(color, blendMode);
            paint.setColorFilter(filter);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(resultBitmap, 0, 0, paint);
        }
        catch (OutOfMemoryError e) {
            Log.e(TAG, "changeBitmapColor.OutOfMemoryError: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        catch (Exception e) {
            Log.e(TAG, "changeBitmapColor: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return resultBitmap;
    }

    /**
     * Rewrites the source in place and returns that same object. Matching compares the full 32-bit
     * ARGB value, so opaque 0xFFFF0000 does not match 0x80FF0000. The pixel buffer holds width
     * times height ints, about 48 MB for 4000x3000. An immutable source makes setPixels throw,
     * which is logged, and the bitmap comes back unchanged.
     */
    public static Bitmap replaceBitmapColor(Bitmap sourceBitmap, int fromColor, int targetColor)
    {
        if (Utils.isNull(sourceBitmap)) {
            return null;
        }
        try {
            int[] pixels  = new int[sourceBitmap.getHeight()* sourceBitmap.getWidth()];
            int i;
            sourceBitmap.getPixels(pixels, 0, sourceBitmap.getWidth(), 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            for (i = 0; i < pixels.length; ++i)
            {
                if (pixels[i] == fromColor) {
                    pixels[i] = targetColor;
                }
            }
            sourceBitmap.setPixels(pixels, 0, sourceBitmap.getWidth(), 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        }
        catch (OutOfMemoryError e) {
            Log.e(TAG, "replaceBitmapColor.OutOfMemoryError: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        catch (Exception e) {
            Log.e(TAG, "replaceBitmapColor: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return sourceBitmap;
    }

    /**
     * Returns a BitmapDrawable's own bitmap as is. Any other drawable is rendered into a new
     * ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (Utils.isNull(drawable)) {
            return null;
        }
        Bitmap result = null;
        try {
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                if (bitmapDrawable.getBitmap() != null) {
                    return bitmapDrawable.getBitmap();
                }
            }

            // Drawables that report no intrinsic size would otherwise make createBitmap throw on a
            // zero or negative dimension.
            if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
            } else {
                result = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            // The bounds are stretched to the whole canvas so the drawable fills the bitmap; this
            // leaves the drawable's own bounds changed.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        catch (OutOfMemoryError e) {
            Log.e(TAG, "drawableToBitmap.OutOfMemoryError: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        catch (Exception e) {
            Log.e(TAG, "drawableToBitmap: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return result;
    }

    /**
     * Renders black text into a transparent square bitmap whose sides are both heightDp converted
     * to pixels. The text starts at x 0, so anything wider than the square is clipped. Blank or
     * null text returns null.
     */
    public static Bitmap textToBitmap(String text, int heightDp, int textSize) {
        if (StringUtils.isNullOrBlank(text)) {
            return null;
        }
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(DisplayMetricsUtils.convertDpToPixel(heightDp), DisplayMetricsUtils.convertDpToPixel(heightDp), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.TRANSPARENT);
            canvas.drawPaint(paint);

            paint.setTextSize(DisplayMetricsUtils.convertSpToPixels(textSize));
            paint.setColor(Color.BLACK);
            int x = 0;
            // Centers the text vertically: ascent is negative and descent positive, so with height
            // 100, ascent -30 and descent 8 the baseline is 50 + 11 = 61.
            int y = (int) (canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2);
            canvas.drawText(text, x, y, paint);
        }
        catch (OutOfMemoryError e) {
            Log.e(TAG, "textToBitmap.OutOfMemoryError: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        catch (Exception e) {
            Log.e(TAG, "textToBitmap: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return result;
    }

    /**
     * Crops the centered square of the source and masks it to a circle on a transparent
     * background. On success the source is recycled, so the caller must stop using it. On an
     * exception the source is returned unchanged, including null when null was passed.
     */
    public static Bitmap getCircleBitmap(Bitmap srcBitmap) {
        try {
            int sqWidth;
            int srcWidth = srcBitmap.getWidth();
            int srcHeight = srcBitmap.getHeight();

            Rect squredRect;
            Rect srcRect;
            float centerSize;
            Bitmap squredBitmap = null;

            if (srcWidth > srcHeight) {
                sqWidth = srcHeight;
                squredBitmap = Bitmap.createBitmap(sqWidth, sqWidth, Bitmap.Config.ARGB_8888);
                // For a 400x300 source, sqWidth is 300 and the offset is 50, so columns 50 to 350
                // are copied and the circle's center and radius are 150.
                int srcCentr = (srcWidth - sqWidth) / 2;
                srcRect = new Rect(srcCentr, 0, srcCentr + sqWidth, sqWidth);
                squredRect = new Rect(0, 0, sqWidth, sqWidth);
                centerSize = sqWidth / 2;
            } else {
                sqWidth = srcWidth;
                squredBitmap = Bitmap.createBitmap(sqWidth, sqWidth, Bitmap.Config.ARGB_8888);
                int srcCentr = (srcHeight - sqWidth) / 2;
                srcRect = new Rect(0, srcCentr, srcWidth, srcCentr + srcWidth);
                squredRect = new Rect(0, 0, srcWidth, srcWidth);
                centerSize = srcWidth / 2;
            }

            Canvas canvas = new Canvas(squredBitmap);
            final Paint paint = new Paint();
            paint.setAntiAlias(true);

            // Clears the square to transparent so everything outside the circle stays see-through.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            canvas.drawCircle(centerSize, centerSize, centerSize, paint);
            // SRC_IN keeps the bitmap only where the circle was drawn; the circle's gray color
            // itself does not show in the result.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(srcBitmap, srcRect, squredRect, paint);

            srcBitmap.recycle();
            return squredBitmap;
        }
        catch (Exception e) {
            return srcBitmap;
        }
    }

    /**
     * Returns a mutable copy in the source's own config, or null if copying fails or runs out of
     * memory.
     */
    public static Bitmap createCopyBitmap(Bitmap bitmap) {
        if (Utils.isNull(bitmap)) {
            return null;
        }
        Bitmap result = null;
        try {
            result = bitmap.copy(bitmap.getConfig(), true);
        }
        catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "createCopyBitmap: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return result;
    }

    /**
     * Selects which app folder loadBitmap and getFile read from.
     */
    public enum BitmapSourceTypes {
        PICTURES_DIRECTORY,
        ATTACHMENTS_DIRECTORY
    }

    /**
     * Each value is a power of two used as BitmapFactory's inSampleSize; each step halves both
     * dimensions, which quarters the pixel count.
     */
    public enum BitmapQuality {
        ORIGINAL(1),
        VERY_GOOD(2),
        GOOD(4),
        MEDIUM(8),
        POOR(16),
        VERY_POOR(32);


        private final Integer value;

        BitmapQuality(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }

        /**
         * Accepts only the exact sample sizes listed; any other number, such as 3, returns null.
         */
        public static BitmapQuality fromInteger(Integer value) {
            switch(value) {
                case 1: return BitmapQuality.ORIGINAL;
                case 2: return BitmapQuality.VERY_GOOD;
                case 4: return BitmapQuality.GOOD;
                case 8: return BitmapQuality.MEDIUM;
                case 16: return BitmapQuality.POOR;
                case 32: return BitmapQuality.VERY_POOR;
            }
            return null;
        }
    }

}
