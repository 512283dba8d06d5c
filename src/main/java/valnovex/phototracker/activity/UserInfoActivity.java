/*
 * Shows the profile of one user through UserInfoFragment, identified by a UUID passed as an intent
 * extra. Either newIntent writes the extra, from a User or straight from a UUID, or
 * processDeepLinkingIntent writes it from the user_uuid query parameter of a VIEW intent. onCreate
 * runs that rewrite before the base class creates the fragment.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.fragment.UserInfoFragment;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class UserInfoActivity extends SingleFragmentActivity {

    private static final String TAG = "UserInfoActivity";

    public static final String EXTRA_USER_UUID = "UserInfoFragment.userUUID";

    public static Intent newIntent(User user, Context packageContext)
    {
        // Calls the UUID overload, so both entry points store the same extra.
        return newIntent(user.getUUID(), packageContext);
    }

    public static Intent newIntent(UUID userUUID, Context packageContext)
    {
        Intent intent = new Intent(packageContext, UserInfoActivity.class);
        intent.putExtra(EXTRA_USER_UUID, userUUID);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        UUID userUUID = (UUID) getIntent().getSerializableExtra(EXTRA_USER_UUID);
        return UserInfoFragment.newInstance(userUUID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate because the base onCreate calls createFragment, which
        // reads EXTRA_USER_UUID.
        processDeepLinkingIntent();
        super.onCreate(savedInstanceState);
    }

    private void processDeepLinkingIntent() {
        if (Utils.isNull(getIntent())) {
            return;
        }
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && !Utils.isNull(getIntent().getData())) {
            try {
                String userUUID = getIntent().getData().getQueryParameter("user_uuid");
                // Without a usable user_uuid, the extra passed by the caller is kept. A malformed
                // value makes UUID.fromString throw; the exception is logged and the extra is also
                // left unchanged.
                if (StringUtils.isNullOrBlank(userUUID)) {
                    return;
                }
                // NOTE: redefine intent param for deep linking (override standard param with value from url)
                getIntent().putExtra(EXTRA_USER_UUID, UUID.fromString(userUUID));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the base handling runs here, and it passes the result on to the hosted fragment.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
}
