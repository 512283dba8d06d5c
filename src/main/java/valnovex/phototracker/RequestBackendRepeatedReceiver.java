/*
 * The alarm target: when background update checks are enabled in Settings, it queues
 * RequestBackendJobIntentService with an empty intent, passing the application context rather than
 * the receiver's.
 */
package valnovex.phototracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RequestBackendRepeatedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Settings settings = Settings.get(context);
        if( !settings.isCheckUpdatesInBackground() )
            return;

        Intent i = new Intent();
        RequestBackendJobIntentService.enqueueWork(context.getApplicationContext(), i );

    }

}
