/*
 * Holds the backend host name and the HTTPS REST root URL built from it.
 */
package valnovex.phototracker;

public class GlobalConstants {

    public final static String PhotoTrackerBackend_HOST_NAME = "www.photo-backend.example";
    public final static String PhotoTrackerBackend_URL_REST_ROOT = "https://" + PhotoTrackerBackend_HOST_NAME + "/backend";

}
