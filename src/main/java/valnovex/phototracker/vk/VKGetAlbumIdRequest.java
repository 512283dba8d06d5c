/*
 * Builds a photos.getAlbums call and resolves an album title to its id by scanning the returned
 * items.
 */
package valnovex.phototracker.vk;

import androidx.annotation.NonNull;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class VKGetAlbumIdRequest extends VKRequest<Integer> {

    private String mAlbumName;

    public VKGetAlbumIdRequest(@NonNull String albumName, @NonNull String api) {
        super("photos.getAlbums", api);
        addParam("photo_sizes", 1);

        mAlbumName = albumName;
    }

    /**
     * Returns the id of the first item whose title equals mAlbumName exactly, or -1 if none does;
     * a response without response.items throws.
     */
    @Override
    public Integer parse(JSONObject r) throws Exception {
        JSONObject albums = r.getJSONObject("response");

        JSONArray items = albums.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (mAlbumName.equals(items.getJSONObject(i).getString("title")))
                return items.getJSONObject(i).getInt("id");
        }

        return -1;
    }

}
