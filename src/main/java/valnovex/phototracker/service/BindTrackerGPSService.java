/*
 * Callback through which a bound TrackerGPSService instance is handed to its receiver.
 */
package valnovex.phototracker.service;

public interface BindTrackerGPSService {
    void onBindService(TrackerGPSService trackerGPSService);
}
