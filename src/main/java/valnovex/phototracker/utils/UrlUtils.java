package valnovex.phototracker.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.validator.routines.UrlValidator;

public class UrlUtils {
    private static final String TAG = "UrlUtils";

    public static final String UTF8 = "UTF-8";

    /**
     * Only http and https schemes are accepted, so an ftp URL or a null string yields false.
     */
    public static boolean isValidUrl(final String url) {
        String[] schemes = {"http","https"};
        UrlValidator urlValidator = new UrlValidator(schemes);
        return urlValidator.isValid(url);
    }

    public static URL buildUrl(final String host,
                         final int port,
                         final String path,
                         final List<Parameter> parameters) throws MalformedURLException {
        // protocol (a host given with its scheme, e.g. a stand-in address from the settings, keeps it)
        StringBuffer url = new StringBuffer(host.contains("://") ? "" : "https://");
        // host
        url.append(host);
        // port
        if (port > 0 & port != 80) {
            // A port is written only if it is positive and not 80: 8443 gives ":8443", while 0 or
            // 80 gives nothing.
            url.append(":");
            url.append(port);
        }
        // path
        if (path != null) {
            url.append(path);
        } else {
            // A null path still produces a root slash, so any query string follows "/".
            url.append("/");
        }

        String urlParameters = getUrlParametersAsString(parameters);
        url.append(urlParameters);

        return new URL(url.toString());
    }

    /**
     * Builds "?name=value&name=value" with no trailing '&'. Names are appended unencoded, values
     * go through encode, and a null value leaves "name=" with nothing after it. For example,
     * [(q,"a b"),(n,null)] gives "?q=a%20b&n=", and an empty list gives "".
     */
    private static String getUrlParametersAsString(final List<Parameter> parameters) {
        StringBuffer result = new StringBuffer();

        Iterator<Parameter> iterator = parameters.iterator();
        // The '?' is added only when at least one parameter exists.
        if(iterator.hasNext()){
            result.append("?");
        }
        while(iterator.hasNext()){
            Parameter parameter = iterator.next();
            result.append(parameter.getName());
            result.append("=");
            Object value = parameter.getValue();
            if (value != null) {
                result.append(encode(value.toString()));
            }

            // The separator is written only between items, never after the last one.
            if(iterator.hasNext()){
                result.append("&");
            }
        }

        return result.toString();
    }

    public static URL buildPostUrl(final String host,
                            final int port,
                            final String path) throws MalformedURLException {
        // Delegates with a null parameter list, which the four-argument overload accepts and
        // skips.
        return buildPostUrl(host, port, path, null);
    }

    /**
     * Unlike buildUrl, any positive port is written, including 80, and a null parameter list is
     * allowed and adds no query string.
     */
    public static URL buildPostUrl(final String host,
                            final int port,
                            final String path,
                            final List<Parameter> parameters) throws MalformedURLException {
        // protocol (a host given with its scheme, e.g. a stand-in address from the settings, keeps it)
        StringBuffer url = new StringBuffer(host.contains("://") ? "" : "https://");
        // host
        url.append(host);
        // port
        if (port > 0) {
            url.append(":");
            url.append(port);
        }
        // path
        if (path != null) {
            url.append(path);
        } else {
            url.append("/");
        }
        // parameters
        if (!Utils.isNull(parameters)) {
            String urlParameters = getUrlParametersAsString(parameters);
            url.append(urlParameters);
        }


        return new URL(url.toString());
    }

    /**
     * Starts from URLEncoder's form encoding and rewrites it into percent-encoding style: '*'
     * becomes %2A, '+' (which stands for a space) becomes %20, and %7E returns to '~'. For
     * example, "a b*~" is first encoded as "a+b*%7E" and ends as "a%20b%2A~". A literal '+' in the
     * input is already %2B after URLEncoder, so the '+' rule touches only spaces.
     */
    public static String encode(final String pUrlEncode) {
        String encodeUrl = null;
        try {
            encodeUrl = URLEncoder.encode(pUrlEncode, UTF8);
        } catch (UnsupportedEncodingException e) {
            // nothing to do here since UTF8 is a predefined supported encoding should work everywhere
        }
        StringBuffer encodedURL = new StringBuffer(encodeUrl.length());
        for (int i = 0; i < encodeUrl.length(); i++) {
            char charAt = encodeUrl.charAt(i);
            if (charAt == '*') {
                encodedURL.append("%2A");
            } else if (charAt == '+') {
                encodedURL.append("%20");
            } else if (charAt == '%' && (i + 1) < encodeUrl.length() && encodeUrl.charAt(i + 1) == '7' && encodeUrl.charAt(i + 2) == 'E') {
                encodedURL.append('~');
                // Skips the "7E" that was just consumed together with the '%'.
                i += 2;
            } else {
                encodedURL.append(charAt);
            }
        }
        return encodedURL.toString();
    }

    /**
     * The "\\A" delimiter matches only at the start of input, so the first next() returns the
     * whole remaining stream. An empty stream returns "".
     */
    public static String getStringFromStream(InputStreamReader is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        StringBuilder sb = new StringBuilder();
        while (s.hasNext()) {
            sb.append(s.next());
        }
        return sb.toString();
    }

    /**
     * A null URL returns the empty string, while a non-null URL whose download fails throws an
     * IOException. The bytes are decoded with the platform default charset.
     */
    public static String getUrlString(String urlString) throws IOException {
        String result = StringUtils.EMPTY_STRING;
        byte[] bytes = getUrlBytes(urlString);
        if (!Utils.isNull(bytes)) {
            result = new String(bytes);
        } else if (!Utils.isNull(urlString)) {
            throw new IOException("getUrlString: unable to download " + urlString);
        }
        return result;
    }

    /**
     * Returns the full body for a 200 response and null in every other case. Errors are logged
     * rather than thrown, and an interrupted read returns null without logging. The body is copied
     * in 1024-byte chunks.
     */
    public static byte []getUrlBytes(String urlString) {
        if (Utils.isNull(urlString))
            return null;

        InputStream is = null;
        ByteArrayOutputStream os = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            os = new ByteArrayOutputStream();
            is = connection.getInputStream();
            // Only HTTP_OK counts as success; any other code raises the IOException below, which
            // the catch logs, so the caller receives null.
            if (connection.getResponseCode()== HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count= is.read(buffer)) > 0) {
                    os.write(buffer, 0, count);
                }
                os.close();
                is.close();

                return os.toByteArray();
            } else {
                throw new IOException(connection.getResponseMessage() + ": with" + urlString);
            }

        } catch (InterruptedIOException e) {
        } catch (Exception | OutOfMemoryError e) {
            // OutOfMemoryError is caught as well, so an oversized body is logged and yields null
            // instead of ending the process.
            Log.e(TAG, "getUrlBytes: " + e.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(e));
        } finally {
            // Runs on every path, including after the successful return; closing the
            // ByteArrayOutputStream does not affect the array already returned.
            try {
                if (!Utils.isNull(os)) {
                    os.close();
                }
                if (!Utils.isNull(is)) {
                    is.close();
                }
                if (!Utils.isNull(connection)) {
                    connection.disconnect();
                }

            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Trust every server - dont check for any certificate. The factory is set on the backend's
     * connections alone, not as the default of every connection.
     */
    private static SSLSocketFactory trustHosts() {
        // Create a trust manager that does not validate certificate chains
        X509TrustManager easyTrustManager = new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
        };

        // Install the all-trusting trust manager
        try {
            TrustManager[] trustAllCerts = new TrustManager[] { easyTrustManager };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustAllCerts, new SecureRandom());

            return context.getSocketFactory();
        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "trustHosts: " + e.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(e));
        }
        return null;
    }

    /**
     * Accepts a session only when the hostname equals the one given at construction, ignoring
     * case; a null or blank hostname is rejected.
     */
    private static class HostnameVerifierBase implements HostnameVerifier {

        private String mHostName;

        public HostnameVerifierBase(String hostName) {
            super();
            this.mHostName = hostName;
        }

        public boolean verify(String hostname, SSLSession session) {
            return !StringUtils.isNullOrBlank(hostname) && hostname.equalsIgnoreCase(mHostName);
        }

    }

    /**
     * For https, the connection checks the hostname against validHostName, and it keeps its
     * default factory if none could be built; other protocols get a plain connection with no
     * changes.
     */
    public static HttpURLConnection openTrustedConnection(URL url, String validHostName)
        throws IOException {
        HttpURLConnection connection;
        if (url.getProtocol().equalsIgnoreCase("https")) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            SSLSocketFactory trustingFactory = trustHosts();
            if (!Utils.isNull(trustingFactory))
                httpsConnection.setSSLSocketFactory(trustingFactory);
            httpsConnection.setHostnameVerifier(new HostnameVerifierBase(validHostName));
            connection = httpsConnection;
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        return connection;
    }

    /**
     * This method returns true, who ever calls it
     */
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private static void trustAllHosts() {
        TrustManager easyTrustManager = new X509TrustManager() {
            // Create a trust manager that does not validate certificate chains
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

        };
        // Install the all-trusting trust manager
        try {
            TrustManager[] trustAllCerts = new TrustManager[] { easyTrustManager };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context
                                                              .getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static HttpURLConnection openTrustedConnection(URL url)
        throws IOException {
        HttpURLConnection connection;
        if (url.getProtocol().toLowerCase().equals("https")) {
            trustAllHosts();
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url
                .openConnection();
            httpsConnection.setHostnameVerifier(DO_NOT_VERIFY);
            connection = httpsConnection;
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }

        return connection;

    }
}
