/*
 * Builds a photos.getUploadServer call for one album and returns the URL that photo files are
 * posted to.
 */
package valnovex.phototracker.vk;

import android.util.Log;

import androidx.annotation.NonNull;

import com.vk.api.sdk.requests.VKRequest;

import org.apache.sanselan.util.Debug;
import org.json.JSONObject;

public class VKGetUploadServerRequest extends VKRequest<String> {

    private final static String TAG = "VKCreateAlbumRequest";

    public VKGetUploadServerRequest(long albumId, @NonNull String api) {
        super("photos.getUploadServer", api);

        addParam("album_id", albumId);
    }

    /**
     * A response without response.upload_url is logged and yields null rather than an exception,
     * so callers must check for null before uploading.
     */
    @Override
    public String parse(JSONObject responseJson) throws Exception {
        String result;
        try {
            JSONObject photosObj = responseJson.getJSONObject("response");
            result = photosObj.getString("upload_url");

        } catch (Exception e) {
            Log.e(TAG, e.getMessage()+"\n"+ Debug.getStackTrace(e));
            result = null;
        }

        return result;
    }

}
