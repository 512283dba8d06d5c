/*
 * A background job that runs both backend requests, the access-denied state first, with no
 * callbacks; since each only starts an asynchronous task, the order in which they finish is not
 * fixed.
 */
package valnovex.phototracker;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class RequestBackendJobIntentService extends JobIntentService {

    // Unique job ID for this service.
    public static final int JOB_ID = 1;

    @Override
    protected void onHandleWork(Intent intent) {
        RequestBackendHelper.requestAccessDeniedState(getApplicationContext(), null);
        RequestBackendHelper.requestUpdates(getApplicationContext(), null);
    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, RequestBackendJobIntentService.class, JOB_ID, work);
    }

}
