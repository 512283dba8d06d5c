/*
 * Callback invoked when taking a photo starts, receiving the photo's path.
 */
package valnovex.phototracker.fragment;

public interface OnTakingPhoto {
    void onStartingTakePhoto(String photoPath);
}
