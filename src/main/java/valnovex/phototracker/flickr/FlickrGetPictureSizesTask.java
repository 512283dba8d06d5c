package valnovex.phototracker.flickr;

import android.content.Context;

import java.util.List;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Looks up the sizes of one Flickr photo (label and image address of each) and passes them to the
 * listener; null when the lookup failed.
 */
public class FlickrGetPictureSizesTask extends AsyncTaskRunner<Void> {

    private final String mPhotoId;
    private final Context mContext;
    private final OnTaskCompleted mListener;
    private List<FlickrPhotoSize> mPhotoSizes;

    public interface OnTaskCompleted {
        void onTaskCompleted(List<FlickrPhotoSize> photoSizes);
    }

    public FlickrGetPictureSizesTask(String photoId, Context context, OnTaskCompleted listener) {
        mPhotoId = photoId;
        mContext = context;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Flickr flickr = new Flickr(mContext);
        // Signed with the user's token when there is one, so the user's own photos are found too.
        User currentUser = CurrentUser.get(mContext).getCurrentUser();
        if (!Utils.isNull(currentUser) && !StringUtils.isNullOrBlank(currentUser.getFlickrAccessToken())) {
            flickr.setOauth_token(currentUser.getFlickrAccessToken());
            flickr.setOauth_token_secret(currentUser.getFlickrAccessTokenSecret());
        }
        mPhotoSizes = flickr.getPhotoSizes(mPhotoId);
        return null;
    }

    @Override
    protected void onPostExecute() {
        if (!Utils.isNull(mListener)) {
            mListener.onTaskCompleted(mPhotoSizes);
        }
    }
}
