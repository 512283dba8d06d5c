/*
 * Backend error that can carry the HTTP response it came from and can render a localized,
 * user-readable message. When built from a plain message, the response stays null and
 * getResponseErrorMessage returns that message unchanged.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import valnovex.phototracker.R;
import valnovex.phototracker.http.HttpResponse;
import valnovex.phototracker.utils.Utils;

public class PhotoTrackerException extends Exception {

	HttpResponse mResponse;
	
	public PhotoTrackerException(String message) {
		super(message);
		
		mResponse = null;
	}

	public PhotoTrackerException(HttpResponse response) {
		super(response.getErrorDescription());
		
		this.mResponse = response;
	}

	public String getResponseErrorMessage( Context context ) {
		if( Utils.isNull(mResponse)) {
			return getMessage();
		}
		else {
			// Example: code 500, description "x" and null extra info give "<code title> 500
			// <description title> x". Non-null extra info adds two more lines: its title and its
			// text.
			return context.getResources().getString( R.string.backend_error_code_title ) + " " +
					mResponse.getErrorCode() + " " +
					context.getResources().getString( R.string.backend_error_description_title ) + " " +
					mResponse.getErrorDescription() +
					(Utils.isNull(mResponse.getAdditionalErrorInfo())?"":"\n" +
                    context.getResources().getString( R.string.backend_error_description_add_info ) + "\n" +
					mResponse.getAdditionalErrorInfo());
		}
	}

	public HttpResponse getResponse() {
		return mResponse;
	}
	
}; // class PhotoTrackerException
