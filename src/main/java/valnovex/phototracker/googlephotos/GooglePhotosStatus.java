/*
 * Holds a status message and code in private fields with no accessors.
 */
package valnovex.phototracker.googlephotos;

public class GooglePhotosStatus {

    private String message;
    private String code;

}
