// Stand-in for the VK Android SDK class com.vk.api.sdk.VKApiManager, not served here: sends VK API
// method calls and file uploads over HTTP.
package com.vk.api.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Method calls go as a POST form to {root}/method/{method}. The root is the system property or the
 * app setting (default SharedPreferences) "vk_api_root", by default https://api.vk.com. The
 * access token, if a stand-in sign-in saved one under the setting "vk_access_token", is sent as
 * access_token.
 */
public class VKApiManager {

    private static final String TAG = "VKApiManager";

    static final String SETTING_API_ROOT = "vk_api_root";
    static final String SETTING_ACCESS_TOKEN = "vk_access_token";
    static final String DEFAULT_API_ROOT = "https://api.vk.com";

    private final Context mContext;

    /**
     * Unlike the SDK's manager, which is built from a VKApiConfig, this stub takes only a Context
     * and reads the API root and the token from system properties and preferences.
     */
    VKApiManager(Context context) {
        mContext = context;
    }

    /** The saved access token, or null. */
    static String getSavedToken(Context context) {
        if (context == null)
            return null;
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString(SETTING_ACCESS_TOKEN, null);
        return (token == null || token.isEmpty()) ? null : token;
    }

    String getApiRoot() {
        String root = System.getProperty(SETTING_API_ROOT);
        if ((root == null || root.trim().isEmpty()) && mContext != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            root = prefs.getString(SETTING_API_ROOT, null);
        }
        if (root == null || root.trim().isEmpty())
            root = DEFAULT_API_ROOT;
        root = root.trim();
        while (root.endsWith("/"))
            root = root.substring(0, root.length() - 1);
        return root;
    }

    /**
     * Calls a method and returns the whole JSON reply. An "error" reply throws
     * VKApiExecutionException; error 5 first tells the token-expired handlers.
     */
    public JSONObject callMethod(String method, Map<String, String> params) throws IOException, VKApiException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            appendFormField(form, param.getKey(), param.getValue());
        }
        String token = getSavedToken(mContext);
        if (token != null && !params.containsKey("access_token"))
            appendFormField(form, "access_token", token);

        HttpURLConnection connection = (HttpURLConnection) new URL(getApiRoot() + "/method/" + method).openConnection();
        String body;
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            body = readBody(connection);
        } finally {
            connection.disconnect();
        }

        JSONObject reply;
        try {
            reply = new JSONObject(body);
        } catch (JSONException e) {
            throw new VKApiIllegalResponseException(e);
        }
        JSONObject error = reply.optJSONObject("error");
        if (error != null) {
            int code = error.optInt("error_code");
            String message = error.optString("error_msg");
            Log.e(TAG, method + ": error " + code + " " + message);
            if (code == VKApiExecutionException.ERROR_AUTH_FAILED)
                VK.notifyTokenExpired();
            // Every error reply is thrown on the first attempt. Nothing here retries, waits out
            // rate limits or asks for a captcha, which the SDK's manager can do.
            throw new VKApiExecutionException(code, message);
        }
        return reply;
    }

    /**
     * Uploads the call's files as multipart/form-data and gives the parser {"root_response": body},
     * body being the upload server's reply as it came.
     */
    public <T> T execute(VKHttpPostCall call, Object progressListener, VKApiJSONResponseParser<T> parser)
            throws InterruptedException, IOException, VKApiException {
        // The progressListener argument is never used, so no upload progress is reported. The
        // SDK's manager passes progress to that listener while the file is sent.
        String boundary = "----VKUpload" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = (HttpURLConnection) new URL(call.getUrl()).openConnection();
        String body;
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                for (VKHttpPostCall.FilePart part : call.getFiles()) {
                    String fileName = part.fileName != null ? part.fileName : part.uri.getLastPathSegment();
                    String header = "--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + part.name + "\"; filename=\"" + fileName + "\"\r\n"
                            + "Content-Type: application/octet-stream\r\n\r\n";
                    out.write(header.getBytes(StandardCharsets.UTF_8));
                    try (InputStream in = openUri(part)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            if (Thread.interrupted())
                                throw new InterruptedException();
                            out.write(buffer, 0, n);
                        }
                    }
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            body = readBody(connection);
        } finally {
            connection.disconnect();
        }

        try {
            JSONObject response = new JSONObject();
            response.put("root_response", body);
            return parser.parse(response);
        } catch (VKApiException e) {
            throw e;
        } catch (Exception e) {
            throw new VKApiIllegalResponseException(e);
        }
    }

    private InputStream openUri(VKHttpPostCall.FilePart part) throws IOException {
        if (mContext == null)
            throw new IOException("VK is not initialized");
        InputStream in = mContext.getContentResolver().openInputStream(part.uri);
        if (in == null)
            throw new IOException("Cannot open " + part.uri);
        return in;
    }

    private static void appendFormField(StringBuilder form, String name, String value) {
        try {
            if (form.length() > 0)
                form.append('&');
            form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        if (code >= 400)
            throw new IOException("HTTP " + code + " from " + connection.getURL());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
