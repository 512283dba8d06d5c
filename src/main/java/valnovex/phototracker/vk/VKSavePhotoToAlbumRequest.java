/*
 * Builds the photos.save call that files a photo uploaded through VKPhotoUploadCommand into an
 * album, and parses the saved photo's id and its size variants. The constructor copies the upload
 * result's server, photos_list, aid and hash into the request.
 */
package valnovex.phototracker.vk;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vk.api.sdk.requests.VKRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;
import org.json.JSONArray;
import org.json.JSONObject;

import valnovex.phototracker.model.VKPhoto;
import valnovex.phototracker.utils.Utils;

public class VKSavePhotoToAlbumRequest extends VKRequest<VKSavePhotoToAlbumRequest.UploadFinishResult> {

    private final static String TAG = "VKCreateAlbumRequest";

    /**
     * Holds the saved photo id plus one VKPhoto per returned size, each holding its height and
     * URL.
     */
    static class UploadFinishResult {
        public String mVKPhotoid;

        @Nullable private List<VKPhoto> mVKPhotos = new ArrayList<VKPhoto>();

        public @Nullable List<VKPhoto> getVKPhotos() {
            return mVKPhotos;
        }

        /**
         * Guards against a null list, so adding never fails on a null field.
         */
        public void addVKPhoto(VKPhoto vkPhoto) {
            if (Utils.isNull(mVKPhotos))
                mVKPhotos = new ArrayList<>();
            mVKPhotos.add(vkPhoto);
        }

    }
    public VKSavePhotoToAlbumRequest(Integer albumId, VKPhotoUploadCommand.UploadResult uploadVKPhotoResult, @NonNull String api) {
        super("photos.save", api);

        addParam("album_id", albumId.intValue());
        addParam("server", uploadVKPhotoResult.server);
        addParam("photos_list", uploadVKPhotoResult.photosList);
        addParam("aid", uploadVKPhotoResult.aid);
        addParam("hash", uploadVKPhotoResult.hash);
    }

    /**
     * Only the first element of response is read. Sizes become VKPhotos in response order and are
     * then sorted by VKPhoto.sortVKPhotos. Any missing field logs the error and returns null, so
     * callers must handle null.
     */
    @Override
    public UploadFinishResult parse(JSONObject responseJson) throws Exception {
        try {
            UploadFinishResult result = new UploadFinishResult();
            result.mVKPhotoid = responseJson.getJSONArray("response").getJSONObject(0).getString("id");

            JSONArray sizes = responseJson.getJSONArray("response")
                    .getJSONObject(0).getJSONArray("sizes");

            for (int j = 0; j < sizes.length(); j++) {
                JSONObject size = sizes.getJSONObject(j);
                if (Utils.isNull(size))
                    continue;
                VKPhoto vkPhoto = new VKPhoto(size.getInt("height"), size.getString("url"));
                result.addVKPhoto(vkPhoto);
            }

            // sort vk photos
            VKPhoto.sortVKPhotos(result.getVKPhotos());
            return result;

        } catch (Exception e) {
            Log.e(TAG, e.getMessage()+"\n"+ Debug.getStackTrace(e));
        }

        return null;
    }

}
