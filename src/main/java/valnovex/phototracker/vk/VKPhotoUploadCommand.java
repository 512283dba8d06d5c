/*
 * Posts one photo to a VK upload URL and parses the server's reply into an UploadResult. onExecute
 * sends a POST through the VKApiManager with the photo Uri under the field file1.
 * UploadResultParser then turns the reply into the four values that VKSavePhotoToAlbumRequest
 * passes on to photos.save.
 */
package valnovex.phototracker.vk;

import android.net.Uri;

import com.vk.api.sdk.VKApiJSONResponseParser;
import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKHttpPostCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VKPhotoUploadCommand extends ApiCommand<VKPhotoUploadCommand.UploadResult> {

    private final String mUploadUrl;
    private final Uri mPhoto;
    private String mPhotoFileName;

    public VKPhotoUploadCommand(String uploadUrl, Uri photo, String photoFileName) {
        mUploadUrl = uploadUrl;
        mPhoto = photo;
        mPhotoFileName = photoFileName;
    }

    @Override
    protected UploadResult onExecute(VKApiManager manager) throws InterruptedException, VKApiException, IOException {
        return manager.execute(
                new VKHttpPostCall.Builder()
                        .url(mUploadUrl)
                        .args("file1", mPhoto, mPhotoFileName) // name of the parameter expected by the server
                        .build(),
                null,
                new UploadResultParser()
        );
    }

    /**
     * Raw strings from the upload reply, kept unchanged so they can be sent back as parameters of
     * photos.save.
     */
    static class UploadResult {
        final String server;
        final String photosList;
        final String aid;
        final String hash;

        private UploadResult(String server, String photosList, String aid, String hash) {
            this.server = server;
            this.photosList = photosList;
            this.aid = aid;
            this.hash = hash;
        }
    }

    private static class UploadResultParser implements VKApiJSONResponseParser<UploadResult> {
        /**
         * The reply body arrives as a string under root_response and is parsed a second time as
         * JSON; a missing field or an unparsable body becomes a VKApiIllegalResponseException.
         */
        @Override
        public UploadResult parse(JSONObject response) throws VKApiException, VKApiExecutionException, JSONException, Exception {
            try {
                JSONObject respJson = new JSONObject(response.getString("root_response"));
                return new UploadResult(
                        respJson.getString("server"),
                        respJson.getString("photos_list"),
                        respJson.getString("aid"),
                        respJson.getString("hash")
                );
            } catch (JSONException ex) {
                throw new VKApiIllegalResponseException(ex);
            }
        }
    }

}
