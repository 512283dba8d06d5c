package valnovex.phototracker.flickr;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers shared by the photo cloud and backend HTTP code.
 */
public class IOUtils {

    /**
     * Closes a stream, reader or writer quietly; null is ignored, and so is a failure to close.
     */
    public static void close(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ex) {
            // nothing to do: the stream is done with either way
        }
    }
}
