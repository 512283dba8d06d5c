/*
 * Asks the system media scanner, through a broadcast, to index one file so it appears in media
 * listings; a null context does nothing.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import static valnovex.phototracker.utils.Utils.isNull;

public class MediaScannerUtils {

    public static void scanFileMedia(String filePath, Context context) {
        if (isNull(context))
            return;
        File file = new File(filePath);
        Uri fileUri = Uri.fromFile(file);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
    }
}
