package valnovex.phototracker.export.utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helpers shared by the export and photo-cloud sign-in flows.
 */
public class SyncHelper {

    /**
     * Form-encodes a value for a query string, with spaces as %20 as OAuth wants them.
     */
    public static String URLEncode(String value) {
        if (value == null)
            return "";
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
