package valnovex.phototracker.mailru;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;

public class MailRUHelper {

    /**
     * Chains two tasks: the upload starts only after auth delivers a session key. If auth yields
     * none, the returned upload task is never executed.
     */
    public static MailRUUploadTask startUpload(final UploadTrackPhotoSupport obj, Context context, SyncUploadTask.OnFinished callback) {
        final MailRUUploadTask mailRUUploadTask = new MailRUUploadTask(obj, context, callback);
        MailRUAuthTokenTask mailRUAuthTokenTask = new MailRUAuthTokenTask(context, new MailRUAuthTokenTask.OnMailRUAuthCompleted() {
            @Override
            public void onCompleted(String key) {
                // The session key is what the upload task hands to MailRU as its session.
                mailRUUploadTask.setClientId(key);
                mailRUUploadTask.executeAsync(new Void[0]);
            }
        });
        mailRUAuthTokenTask.executeAsync(new LatLng[0]);
        return mailRUUploadTask;
    }
}
