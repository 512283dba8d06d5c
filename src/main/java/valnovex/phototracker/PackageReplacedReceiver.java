/*
 * Passes every broadcast straight to the parent receiver's handling and adds no behaviour of its
 * own.
 */
package valnovex.phototracker;

import android.content.Context;
import android.content.Intent;

public class PackageReplacedReceiver extends RepeatedAlarmReceiverAbstract {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

}
