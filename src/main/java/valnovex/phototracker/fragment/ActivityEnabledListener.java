/*
 * Callback that receives a FragmentActivity; the fragments pass these callbacks to
 * getAvailableActivity to run work that needs an activity.
 */
package valnovex.phototracker.fragment;

import androidx.fragment.app.FragmentActivity;

public interface ActivityEnabledListener {
    void onActivityEnabled( FragmentActivity activity );
}
