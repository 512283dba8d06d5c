/*
 * Plays a raw sound resource once. Each call creates its own MediaPlayer, which is freed by its
 * completion callback, and any error is logged and swallowed.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import org.apache.sanselan.util.Debug;

public class SoundUtils {

    private static final String TAG = "SoundUtils";

    /**
     * Plays a raw sound resource once; the player is released when it completes. A null resource
     * or context plays nothing.
     */
    public static void playSound(Integer rawResId, Context context) {
        if (Utils.isNull(rawResId) || Utils.isNull(context)) {
            return;
        }
        try {
            // MediaPlayer.create returns an already prepared player, or null when the resource
            // can't be played, hence the check.
            MediaPlayer mediaPlayer = MediaPlayer.create(context, rawResId);
            if (Utils.isNull(mediaPlayer)) {
                return;
            }
            // No reference to the player is kept, so this callback is the only place it is
            // released. It is set before start() so it is in place for the first completion.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "playSound: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }
}
