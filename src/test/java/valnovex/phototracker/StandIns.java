/*
 * Lazily starts one HTTP server from StandInServer on a free local port and writes its root, plus
 * a path per service, into the app's default shared preferences, so each address setting listed
 * here leads to that server. root() owns the single server instance. pointAppAt() has to run
 * before the app reads those preferences, which is why StandInApplication calls it ahead of
 * super.onCreate().
 */
package valnovex.phototracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import stubs.StandInServer;

/**
 * Starts the stand-in servers of stubs/servers once per test JVM, on a free port of 127.0.0.1, and
 * points the app's address settings at them.
 */
public final class StandIns {

    /**
     * Shared by every test in the JVM: created on the first root() call and never stopped or
     * replaced here.
     */
    private static HttpServer sServer;

    /**
     * Synchronized so two threads calling at once cannot both see null and start two servers.
     */
    public static synchronized String root() {
        if (sServer == null) {
            try {
                sServer = StandInServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return "http://127.0.0.1:" + sServer.getAddress().getPort();
    }

    public static void pointAppAt(Context context) {
        String root = root();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("backend_rest_root", root + "/backend");
        editor.putString("osrm_service_url", root + "/osrm");
        editor.putString("nominatim_url", root + "/nominatim/search");
        editor.putString("translate_url", root + "/translate");
        editor.putString("vk_api_root", root + "/vk");
        // The loop appends "_url" to each of the three keys of one cloud service, so all of that
        // service's endpoints reach the same path.
        for (String cloud : new String[] {"flickr_api", "flickr_upload", "flickr_auth"})
            editor.putString(cloud + "_url", root + "/flickr");
        for (String cloud : new String[] {"google_photos_api", "google_photos_token", "google_photos_auth"})
            editor.putString(cloud + "_url", root + "/googlephotos");
        editor.putString("mailru_api_url", root + "/mailru");
        editor.putString("mailru_auth_url", root + "/mailru");
        editor.putString("runkeeper_auth_url", root + "/runkeeper");
        editor.putString("runkeeper_api_url", root + "/runkeeper");
        editor.putString("donation_database_url", root + "/donations");
        // commit() stores the values before returning, so they are in place when the app's own
        // startup reads them.
        editor.commit();
    }

    private StandIns() {
    }
}
