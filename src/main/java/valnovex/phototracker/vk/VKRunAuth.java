/*
 * Runs VK login from an activity and reports the outcome through onCallback. A single shared
 * instance keeps the launcher that init registers with the activity. launch then starts login
 * asking for photo and offline access, so init must run first.
 */
package valnovex.phototracker.vk;

import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;

import java.util.Collection;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

public class VKRunAuth {

    private final static String TAG = "VKRunAuth";

    /**
     * Created lazily on the first get; being static, the instance and the launcher it holds
     * outlive any one activity.
     */
    private static VKRunAuth mVKRunAuth;
    public static VKRunAuth get() {
        if ( Utils.isNull(mVKRunAuth) )
            mVKRunAuth = new VKRunAuth();
        return mVKRunAuth;
    }

    private ActivityResultLauncher<Collection<VKScope>> mAuthLauncher;

    private VKRunAuth() {
    }

    public interface onCallback {
        abstract void onLogin(String accessToken);
        abstract void onLoginFailed();
    }

    public void init(ComponentActivity context, final onCallback callback) {
        // Success passes the token string to onLogin and Failed calls onLoginFailed; any other
        // result type triggers no callback. A later init replaces the launcher from an earlier
        // one.
        mAuthLauncher = VK.login(context, new ActivityResultCallback<VKAuthenticationResult>() {
            @Override
            public void onActivityResult(VKAuthenticationResult result) {
                if (result instanceof VKAuthenticationResult.Success) {
                    VKAccessToken accessToken = ((VKAuthenticationResult.Success) result).getToken();
                    callback.onLogin(accessToken.getAccessToken());
                }
                else if (result instanceof VKAuthenticationResult.Failed) {
                    callback.onLoginFailed();
                }
            }
        });
    }

    public void launch() {
        try {
            // Without init this is a no-op, and launch errors are only logged, so the callback may
            // never fire.
            if (Utils.isNull(mAuthLauncher))
                return;
            mAuthLauncher.launch(ListUtils.createObjectList(VKScope.PHOTOS, VKScope.OFFLINE));
        } catch (Exception e) {
            Log.e(TAG, "launch: "+e.getMessage()+"\n"+ Debug.getStackTrace(e));
        }
    }

}
