/*
 * Callback for handing back the request code, result code and Intent of a finished activity
 * result.
 */
package valnovex.phototracker.utils;

import android.content.Intent;

public interface ActivityResultFinished {
    void onCompletedActivityResult(int requestCode, int resultCode, Intent data);
}
