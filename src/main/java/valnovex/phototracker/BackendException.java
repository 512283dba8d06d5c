/*
 * Exception for failed backend calls that records when it was created and, when one is given, the
 * HTTP response it came from. Its message is taken from the response's error description if there
 * is a response, and from the plain message otherwise.
 */
package valnovex.phototracker;

import java.util.Calendar;
import java.util.Date;

import valnovex.phototracker.http.HttpResponse;
import valnovex.phototracker.utils.Utils;

public class BackendException extends Exception {

    private Date mTimeStamp;
    private HttpResponse mHttpResponse = null;

    public BackendException(HttpResponse httpResponse, String message) {
        // If a response is given, its error description replaces the message argument, so the
        // message is only used when the response is null.
        super(Utils.isNull(httpResponse) ? message : httpResponse.getErrorDescription());
        this.mHttpResponse = httpResponse;
        this.mTimeStamp = Calendar.getInstance().getTime();
    }

    public BackendException(String message) {
        super(message);
        this.mTimeStamp = Calendar.getInstance().getTime();
    }

    /**
     * The response must be non-null here because its error description is read directly.
     */
    public BackendException(HttpResponse httpResponse) {
        super(httpResponse.getErrorDescription());
        this.mHttpResponse = httpResponse;
        this.mTimeStamp = Calendar.getInstance().getTime();
    }

    public HttpResponse getHttpResponse() {
        return mHttpResponse;
    }

    public Date getTimeStamp() {
        return this.mTimeStamp;
    }

    /**
     * Without a stored response there is no error code to check, so the answer is false.
     */
    public boolean isUserNoAccess() {
        if (Utils.isNull(mHttpResponse)) {
            return false;
        }
        // backend error code 7: user has no access
        return 7 == mHttpResponse.getErrorCode();
    }

}
