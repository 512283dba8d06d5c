package valnovex.phototracker.flickr;

import valnovex.phototracker.utils.Parameter;

/**
 * A request parameter whose value is an image (its bytes), sent as a file part of a multipart
 * body; signatures leave it out or put it last.
 */
public class ImageParameter extends Parameter {

    public ImageParameter(String name, byte[] value) {
        super(name, value);
    }
}
