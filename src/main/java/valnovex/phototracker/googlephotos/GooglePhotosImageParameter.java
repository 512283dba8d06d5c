package valnovex.phototracker.googlephotos;

import valnovex.phototracker.utils.Parameter;

/**
 * A photo's bytes as a request parameter; GooglePhotos writes its value as the raw upload body.
 */
public class GooglePhotosImageParameter extends Parameter {
    public GooglePhotosImageParameter(String name, byte[] value) {
        super(name, value);
    }
}
