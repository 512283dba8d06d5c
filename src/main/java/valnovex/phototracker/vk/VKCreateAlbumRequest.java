/*
 * Builds a photos.createAlbum call that creates an album visible only to its owner, titled by
 * VKUtils.getAlbumName, and parses the new album's id from the response.
 */
package valnovex.phototracker.vk;

import android.util.Log;

import androidx.annotation.NonNull;

import com.vk.api.sdk.requests.VKRequest;

import org.apache.sanselan.util.Debug;
import org.json.JSONObject;

import valnovex.phototracker.backend.UploadTrackPhotoSupport;

public class VKCreateAlbumRequest extends VKRequest<Integer> {

    private final static String TAG = "VKCreateAlbumRequest";

    public VKCreateAlbumRequest(@NonNull UploadTrackPhotoSupport uploadPhotoSupport, @NonNull String api) {
        super("photos.createAlbum", api);

        String albumName = VKUtils.getAlbumName(uploadPhotoSupport);
        addParam("title", albumName);
        addParam("privacy_view", "only_me");
    }

    /**
     * Any missing or malformed field is logged and turned into -1 instead of an exception, so
     * callers test for -1.
     */
    @Override
    public Integer parse(JSONObject responseJson) throws Exception {
        Integer result;
        try {
            JSONObject albums = responseJson.getJSONObject("response");
            result = albums.getInt("id");

        } catch (Exception e) {
            Log.e(TAG, e.getMessage()+"\n"+ Debug.getStackTrace(e));
            result = -1;
        }

        return result;
    }

}
