/*
 * Callback that receives the drawn other-track descriptors, or null after cancellation.
 */
package valnovex.phototracker.maps.google;

import java.util.List;

public interface OtherTracksSearchTaskCompletedGoogle {
    public void onTaskCompleted(List<MapGoogleTrackDescriptor> otherTracksDescriptors);
}
