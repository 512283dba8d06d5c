/*
 * Shows ErrorFragment with a title, a description and an allow-switch-off flag, all passed in
 * intent extras. One factory takes plain text; the other builds the title from a
 * BackendException's timestamp. onCreate copies the extras into fields before calling super, and
 * createFragment builds the fragment from those fields.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.TimeZone;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.fragment.ErrorFragment;
import valnovex.phototracker.utils.DateUtils;

public class ErrorActivity extends SingleFragmentActivity {

    /**
     * Public keys, so other code can also build or read these extras.
     */
    public static final String EXTRA_ERROR_DESCRIPTION = "phototracker.ErrorActivity.error_description";
    public static final String EXTRA_ERROR_TITLE = "phototracker.ErrorActivity.error_title";
    public static final String EXTRA_ALLOW_SWITCH_OFF = "phototracker.ErrorActivity.allow_switch_off";

    private static final String TAG = "PhotoTracker";

    private String mErrorDescription;
    private String mErrorTitle;
    private boolean mAllowSwitchOff;


    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static Intent newIntent(Context packageContext, String pTitle, String pErrorDescription) {
        // The plain-text factory always sets the switch-off flag to true.
        Intent intent = new Intent(packageContext, ErrorActivity.class);
        intent.putExtra(EXTRA_ERROR_DESCRIPTION, pErrorDescription);
        intent.putExtra(EXTRA_ERROR_TITLE, pTitle);
        intent.putExtra(EXTRA_ALLOW_SWITCH_OFF, true);
        return intent;
    }

    public static Intent newIntent(Context packageContext, BackendException pException, boolean pAllowSwitchOff) {
        Intent intent = new Intent(packageContext, ErrorActivity.class);
        intent.putExtra(EXTRA_ERROR_DESCRIPTION, pException.getMessage());
        // The title is the exception's timestamp as a date and then a time on a second line, both
        // formatted in the device's default time zone; the description is the exception message.
        intent.putExtra(EXTRA_ERROR_TITLE, DateUtils.getDateFormatted(pException.getTimeStamp(), TimeZone.getDefault().getID())
                + "\n"
                + DateUtils.getTimeFormatted(pException.getTimeStamp(), TimeZone.getDefault().getID()));
        intent.putExtra(EXTRA_ALLOW_SWITCH_OFF, pAllowSwitchOff);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fields are filled before super.onCreate, so createFragment sees them if the base class
        // calls it during that call.
        mErrorDescription = getIntent().getStringExtra(EXTRA_ERROR_DESCRIPTION);
        mErrorTitle = getIntent().getStringExtra(EXTRA_ERROR_TITLE);
        // When the extra is missing, switch-off is allowed by default.
        mAllowSwitchOff = getIntent().getBooleanExtra(EXTRA_ALLOW_SWITCH_OFF, true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment createFragment() {

        return ErrorFragment.newInstance(mErrorTitle, mErrorDescription, mAllowSwitchOff);
    }
}
