/*
 * Pauses the calling thread about 100 ms, swallowing any interrupt.
 */
package valnovex.phototracker.utils;

public class ThreadUtils {

    public static void sleepShort() {
        try {
            Thread.sleep(100);
        } catch (final InterruptedException ignored){
        }
    }

}
