/*
 * Tells the caller that a marker search run ended, whether finished or cancelled.
 */
package valnovex.phototracker.maps.openstreet;

public interface TaskCompletedOpenStreet {
    void onTaskCompleted();
}
