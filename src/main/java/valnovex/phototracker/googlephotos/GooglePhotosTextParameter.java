/*
 * Parameter subclass that adds nothing and passes title and value unchanged to Parameter.
 */
package valnovex.phototracker.googlephotos;

import valnovex.phototracker.utils.Parameter;

public class GooglePhotosTextParameter extends Parameter {
    public GooglePhotosTextParameter(String title, Object value) {
        super(title, value);
    }
}
