package valnovex.phototracker.mailru;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;

public class MailRUHelper {

    /**
     * Chains two tasks: the upload starts only after auth answers. Without a refresh token it
     * answers with no key and the upload skips itself; if auth fails, the upload never runs.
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
