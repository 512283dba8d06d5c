/*
 * Runs one account request against the backend on a background task: login, Google
 * login-or-register, register, profile change, password reset or delete. The result, a User or an
 * error text, goes to OnUserOperationCompleted. Each public method sets mMode and then starts a
 * new AsyncUserOperation. getURLString builds the query URL for that mode from mUserTemplate.
 * doWork posts the template in CHANGE mode and otherwise reads a GET response, parsing it both as
 * a User and as an HttpResponse. The inner task's mUser and mErrorDescription carry the result
 * from the background step to onPostExecute.
 */
package valnovex.phototracker.backend;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import valnovex.phototracker.R;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.http.HttpResponse;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserAddInfo;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.SpinnerProgress;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UrlUtils;
import valnovex.phototracker.utils.Utils;

public class UserOperation {

    /**
     * Selects both the URL built in getURLString and the request style in doWork; only CHANGE
     * sends a POST body.
     */
    enum Modes {
        LOGIN, GOOGLE_LOGIN, REGISTER, CHANGE, RESET_PASSWORD, DELETE
    }

    public static final String TAG = "PhotoTrackerLogin";

    /**
     * Supplies the query fields for every mode and, in CHANGE mode, the object posted as the body.
     */
    private User mUserTemplate;
    private Context mContext;
    private OnUserOperationCompleted mCallback;
    private Activity mActivity;
    /**
     * Read by the background task, so each public method sets it before calling runTask.
     */
    private Modes mMode;

    public UserOperation(User userTemplate, Context context, Activity activity, OnUserOperationCompleted callback) {
        mUserTemplate = userTemplate;
        mActivity = activity;
        mContext = context;
        mCallback = callback;
    }

    public void login() {
        mMode = Modes.LOGIN;
        runTask();
    }

    public void loginOrRegisterGoogle() {
        mMode = Modes.GOOGLE_LOGIN;
        runTask();
    }

    public void register() {
        mMode = Modes.REGISTER;
        runTask();
    }

    public void change() {
        mMode = Modes.CHANGE;
        // CHANGE writes the device's default locale, in a form such as en_US, into the template
        // before it is sent.
        mUserTemplate.setLocale(Locale.getDefault().toString());
        runTask();
    }

    public void resetPassword() {
        mMode = Modes.RESET_PASSWORD;
        runTask();
    }

    public void delete() {
        mMode = Modes.DELETE;
        runTask();
    }

    private void runTask() {
        new AsyncUserOperation().executeAsync();
    }

    private class AsyncUserOperation extends AsyncTaskRunner<Void> {

        /**
         * Stays null unless the reply is a User with an email; the error-code-zero case below also
         * leaves it null.
         */
        User mUser = null;
        private String mErrorDescription;
        private SpinnerProgress mSpinnerProgress;

        @Override
        protected Void doInBackground(Void... params) {
            // Server-side failures become text through getResponseErrorMessage and all others
            // through toString; onPostExecute reads any non-blank text as failure.
            try {
                doWork(mUserTemplate);
            } catch (PhotoTrackerException ex) {
                setErrorDescription(ex.getResponseErrorMessage(mContext));
            } catch (Exception ex) {
                setErrorDescription(ex.toString());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Cleared before the background step so that only this run's error decides the
            // outcome.
            setErrorDescription(StringUtils.EMPTY_STRING);
            if (!Utils.isNull(mActivity)) {
                mSpinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.backend_progress_message, mActivity);
            }
        }

        @Override
        protected void onPostExecute() {
            try {
                // The spinner is null when no activity was given; the resulting exception is
                // caught so the callback still runs.
                mSpinnerProgress.stop();
            } catch (Exception ex) {
                // can ignore this
            }
            if (!Utils.isNull(mCallback)) {
                if (isErrorHappenned()) {
                    mCallback.onTaskFailed(getErrorDescription());
                } else {
                    mCallback.onTaskCompleted(mUser);
                }
            }
        }


        /**
         * Build request URL string for the current mode from the user template
         */
        private String getURLString() {
            String sUrl = "";
            // The add_info JSON is built for every mode, but only the REGISTER, LOGIN and
            // GOOGLE_LOGIN URLs include it.
            String addInfo = AppGson.get().getGson().toJson(mUserTemplate.getAddInfo(), UserAddInfo.class);
            // Each value passes through Uri.encode, so an & or = inside an email or password
            // cannot split the query; for example, a&b becomes a%26b.
            if (mMode == Modes.REGISTER)
                sUrl = PhotoTrackerBackend.URL_REGISTER + "?" +
                        "email="+Uri.encode(mUserTemplate.getEmail()) + "&" +
                        "password="+Uri.encode(mUserTemplate.getPassword()) + "&" +
                        "name="+Uri.encode(mUserTemplate.getName()) + "&" +
                        "fullname="+Uri.encode(mUserTemplate.getFullName()) + "&" +
                        "flickr_access_token="+Uri.encode(mUserTemplate.getFlickrAccessToken()) + "&" +
                        "flickr_access_token_secret="+Uri.encode(mUserTemplate.getFlickrAccessTokenSecret()) + "&" +
                        "add_info="+Uri.encode(addInfo) + "&" +
                        "locale="+Uri.encode(mUserTemplate.getLocale());
            else if (mMode == Modes.LOGIN)
                sUrl = PhotoTrackerBackend.URL_LOGIN+ "?" +
                        "email="+Uri.encode(mUserTemplate.getEmail()) + "&" +
                        "password="+Uri.encode(mUserTemplate.getPassword()) + "&" +
                        "add_info="+Uri.encode(addInfo) + "&" +
                        "locale="+Uri.encode(mUserTemplate.getLocale());
            else if (mMode == Modes.GOOGLE_LOGIN) {
                sUrl = PhotoTrackerBackend.URL_LOGIN_REGISTER_GOOGLE + "?" +
                        "google_id="+Uri.encode(mUserTemplate.getGoogleId()) + "&" +
                        "google_email="+Uri.encode(mUserTemplate.getGoogleEmail()) + "&" +
                        "name="+Uri.encode(mUserTemplate.getName()) + "&" +
                        "fullname="+Uri.encode(mUserTemplate.getFullName()) + "&" +
                        "flickr_access_token="+Uri.encode(mUserTemplate.getFlickrAccessToken()) + "&" +
                        "flickr_access_token_secret="+Uri.encode(mUserTemplate.getFlickrAccessTokenSecret()) + "&" +
                        "add_info="+Uri.encode(addInfo) + "&" +
                        "locale="+Uri.encode(mUserTemplate.getLocale());
            }
            else if (mMode == Modes.CHANGE) {
                AppGson.get().getGson().toJson(mUserTemplate, User.class);
                // Only the access token travels in the query here; doWork posts the user object
                // itself.
                sUrl = PhotoTrackerBackend.URL_APPLY + "?" +
                        "access_token="+Uri.encode(mUserTemplate.getAccessToken().toString());
            } else if (mMode == Modes.RESET_PASSWORD)
                sUrl = PhotoTrackerBackend.URL_RESET_PASSWORD + "?" +
                        "email="+Uri.encode(mUserTemplate.getEmail());
            else if (mMode == Modes.DELETE) {
                sUrl = PhotoTrackerBackend.URL_DELETE_CURRENT_USER + "?" +
                        "access_token="+Uri.encode(mUserTemplate.getAccessToken().toString());
            }
            return sUrl;
        }

        /**
         * Send the user request for the current mode to web service.
         * The answer is parsed both as a User object and as an error response.
         */
        private void doWork(User user) throws PhotoTrackerException {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(getURLString());

                HttpResponse errorResponse = null;
                String response = null;

                // processPostObject returns either a User or an HttpResponse; any other result
                // leaves both mUser and errorResponse null.
                if (mMode == Modes.CHANGE) {
                    Object userResponse = PhotoTrackerBackend.processPostObject(url, user, mContext, User.class);
                    if (userResponse instanceof User) {
                        mUser = (User) userResponse;
                    } else if (userResponse instanceof HttpResponse) {
                        errorResponse = (HttpResponse) userResponse;
                    }
                } else {
                    // The other modes make a GET through a connection opened for the backend host
                    // and read the whole body into one string.
                    urlConnection = UrlUtils.openTrustedConnection(url, PhotoTrackerBackend.getHostName());
                    InputStreamReader reader = new InputStreamReader(urlConnection.getInputStream());
                    response = UrlUtils.getStringFromStream(reader);

                    // The same text is parsed both ways because the reply may be a user or an
                    // error; the check below decides which parse to trust.
                    mUser = AppGson.get().fromJsonNoException(response, User.class);
                    errorResponse = AppGson.get().fromJsonNoException(response, HttpResponse.class);
                }
                // A User with an email counts as success whatever errorResponse holds. Otherwise,
                // with no error object, the raw response is thrown; this is null in CHANGE mode
                // because response is only set for GET. A nonzero error code throws from the error
                // object, and an error code of 0 ends with success and a null user passed to
                // onTaskCompleted.
                if (Utils.isNull(mUser) || Utils.isNull(mUser.getEmail())) {
                    if (Utils.isNull(errorResponse)) {
                        throw new PhotoTrackerException(response);
                    } else {
                        if (errorResponse.getErrorCode()!=0) {
                            throw new PhotoTrackerException(errorResponse);
                        } else {
                            mUser = null;
                        }
                    }
                }
            } catch (PhotoTrackerException ex) {
                // Rethrown as is so the generic catch below does not wrap it and lose the server's
                // message.
                throw ex;
            } catch (Exception ex) {
                mUser = null;
                // Other failures, such as a malformed URL, I/O or stream errors, become a
                // PhotoTrackerException holding their toString text.
                throw new PhotoTrackerException(ex.toString()+" Failed user operation.");
            } finally {
                // A connection exists only for the GET modes, and it is closed on both the success
                // and the failure paths.
                if (urlConnection!=null)
                    urlConnection.disconnect();
            }
        }

        public String getErrorDescription() {
            return mErrorDescription;
        }

        public void setErrorDescription(String value) {
            mErrorDescription = value;
        }

        /**
         * A blank description means success.
         */
        private boolean isErrorHappenned() {
            return !StringUtils.isNullOrBlank(getErrorDescription());
        }

    }



}
