/*
 * Mutable holder that pairs a signature string with its base string. The fields have package
 * access, so code in the same package can change them without going through the setters.
 */
package valnovex.phototracker.flickr;

public class Signature {

    String mSignature;
    String mBaseString;

    public Signature(String signature, String baseString) {
        this.mSignature = signature;
        this.mBaseString = baseString;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String value) {
        this.mSignature = value;
    }

    public String getBaseString() {
        return mBaseString;
    }

    public void setBaseString(String value) {
        this.mBaseString = value;
    }
}
