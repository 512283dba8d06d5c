/*
 * Runs one translation request for TranslateUtils: the constructor stores the text, the language
 * codes and the endpoint from Settings, and doInBackground builds the GET URL, reads the JSON and
 * parses it into a TranslateResult. It then turns that result into a Translation. Every outcome
 * goes through the OnTranslateCompleted callback, and doInBackground always returns null.
 */
package valnovex.phototracker.translate;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.Settings;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UrlUtils;
import valnovex.phototracker.utils.Utils;

public class TranslateTask extends AsyncTaskRunner<Void> {
    private static final String TAG = "TranslateTask";

    public static final int HTTP_SUCCESS_CODE = 200;

    private String mText;
    private String mSourceLanguageCode;
    private String mDestLanguageCode;
    private String mTranslateUrl;
    /**
     * May be null; the request still runs but its result is dropped.
     */
    OnTranslateCompleted mCallback;

    /**
     * The context only gives the translate API address from Settings (key "translate_url").
     */
    public TranslateTask(String text, String sourceLanguageCode, String destLanguageCode, Context context, OnTranslateCompleted callback) {
        mTranslateUrl = Settings.get(context).getTranslateUrl();
        mText = text;
        mSourceLanguageCode = sourceLanguageCode;
        mDestLanguageCode = destLanguageCode;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection urlConnection = null;
        try {
            // The lang value is "source-dest" (e.g. "en-ru"), or just "dest" when the source code
            // is null or blank, which leaves the source language to the service. Each part is
            // URI-encoded.
            URL url = new URL(mTranslateUrl
                    + "?" + Translate.KEY +"=" + Translate.API_KEY
                    + "&" + Translate.TEXT +"=" + Uri.encode(mText)
                    + "&" + Translate.LANG +"=" + (!StringUtils.isNullOrBlank(mSourceLanguageCode) ? (Uri.encode(mSourceLanguageCode) + "-") : StringUtils.EMPTY_STRING) + Uri.encode(mDestLanguageCode));
            urlConnection = (HttpURLConnection) url.openConnection();
            // A non-success HTTP status makes this throw, which the catch below reports.
            InputStream in = urlConnection.getInputStream();
            InputStreamReader isw = new InputStreamReader(in);
            String json = UrlUtils.getStringFromStream(isw);
            Gson gson = new Gson();
            TranslateResult result = gson.fromJson(json, TranslateResult.class);
            // A reply that Gson maps to null is reported with the raw body as the message.
            if(Utils.isNull(result)) {
                throw new Exception(json);
            }
            // This checks the code field inside the JSON body, not the HTTP status line.
            if(result.getCode().longValue() != HTTP_SUCCESS_CODE) {
                throw new Exception("Code: " + result.getCode() + "\nText: " + result.getText());
            }
            urlConnection.disconnect();
            if(!Utils.isNull(mCallback)) {
                Translation translation = new Translation();
                translation.setText(result.getText());
                // "en-ru" sets from=en and to=ru, and "ru" sets only to. Any other number of parts
                // leaves both languages unset.
                String []languages = result.getLang().split("-");
                if(languages.length == 1) {
                    translation.setLanguageTo(languages[0]);
                } else if(languages.length == 2) {
                    translation.setLanguageFrom(languages[0]);
                    translation.setLanguageTo(languages[1]);
                }
                mCallback.onTaskCompleted(translation);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
            if(!Utils.isNull(mCallback)) {
                mCallback.onTaskFailed(e.getMessage());
            }
        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
    }
}
