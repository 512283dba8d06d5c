/*
 * Builds request signatures and standard OAuth parameters for MailRU calls. getSignature joins the
 * base URL, the parameters formatted in a fixed order by getRequestBaseString, and the secret. It
 * hashes that string with Md5Utils and returns both the hash and the unhashed string in a
 * Signature. The add methods append name/value Parameter entries to a list the caller owns, and
 * signing later sorts that list in place.
 */
package valnovex.phototracker.mailru;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import valnovex.phototracker.flickr.ImageParameter;
import valnovex.phototracker.flickr.Signature;
import valnovex.phototracker.utils.Md5Utils;
import valnovex.phototracker.utils.Parameter;

public class MailRUOAuthUtils {

    public static final String ENC = "UTF-8";
    public static final String REQUEST_METHOD_GET = "GET";
    public static final String REQUEST_METHOD_POST = "POST";

    public static final String DEFAULT_CONTENT_CHARSET = "ISO-8859-1";

    private static final String HMAC_SHA1 = "HmacSHA1";

    private static final String PARAMETER_SEPARATOR = "&";
    private static final String NAME_VALUE_SEPARATOR = "=";


    public static Signature getSignature(String baseUrl, List<Parameter> parameters, String secret) throws
            UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {

        // The text of each parameter comes from Parameter.toString, placed between the base URL
        // and the secret.
        String requestBaseString = baseUrl + getRequestBaseString(parameters) + secret;
        String encodeSignature = Md5Utils.convertPassMd5(requestBaseString);
        return new Signature(encodeSignature, requestBaseString);
    }

    public static String getRequestBaseString(List<Parameter> parameters) throws UnsupportedEncodingException {
        // Sorts the caller's list in place, so the list keeps the new order after this call.
        StringBuffer requestBaseStringBuffer = new StringBuffer();

        // image parameters go last, the rest are sorted by name and then by value
        Collections.sort(parameters, new Comparator<Parameter>() {
            @Override
            public int compare(Parameter o1, Parameter o2) {

                boolean o1IsImage = (o1 instanceof ImageParameter);
                boolean o2IsImage = (o2 instanceof ImageParameter);
                if( o1IsImage && !o2IsImage ) {
                    return 1;
                }
                else if( o2IsImage && !o1IsImage ) {
                    return -1;
                }
                else {
                    // Equal names fall back to comparing values as strings, so 10 sorts before 9.
                    // With a=9, a=10, b=2 and an image parameter x, the order is a=10, a=9, b=2,
                    // x. Values must be non-null when names repeat, because toString is called on
                    // them.
                    final int result = o1.getName().compareTo(o2.getName());
                    if (result == 0) {
                        return o1.getValue().toString().compareTo(o2.getValue().toString());
                    } else {
                        return result;
                    }
                }
            }
        });
        return requestBaseStringBuffer.append(format(parameters)).toString();

    }

    /**
     * Concatenates each parameter's toString with no separator between them; an empty list yields
     * an empty string.
     */
    public static String format(final List<Parameter> parameters) {
        final StringBuilder result = new StringBuilder();

        for (final Parameter parameter : parameters) {
            result.append(parameter.toString());
        }
        return result.toString();
    }

    public static void addBasicOAuthParams(List<Parameter> parameters) {
        addOAuthNonce(parameters);
        addOAuthTimestamp(parameters);
        addOAuthSignatureMethod(parameters);                        // HMAC-SHA1
        addOAuthVersion(parameters);                                // "1.0"
    }

    public static void addOAuthNonce(List<Parameter> parameters) {
        // Masking with Long.MAX_VALUE clears the sign bit, so the nonce is never negative.
        parameters.add(new Parameter("oauth_nonce", Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE)));
    }
    public static void addOAuthTimestamp(List<Parameter> parameters) {
        // Seconds since the Unix epoch.
        parameters.add(new Parameter("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
    }

    /**
     * Adds a fixed nonce of 1, unlike the random one from addOAuthNonce; the timestamp variant
     * below likewise adds a fixed 1.
     */
    public static void addOAuthNonceAccess(List<Parameter> parameters) {
        parameters.add(new Parameter("oauth_nonce", Long.toString(1L)));
    }

    public static void addOAuthTimestampAccess(List<Parameter> parameters) {
        parameters.add(new Parameter("oauth_timestamp", String.valueOf(1)));
    }

    public static void addOAuthSignatureMethod(List<Parameter> parameters) {
        parameters.add(new Parameter("oauth_signature_method", "HMAC-SHA1"));
    }

    public static void addOAuthVersion(List<Parameter> parameters) {
        parameters.add(new Parameter("oauth_version", "1.0"));
    }

}
