/*
 * Shows a screen with a single button that leads the user to the pro version. The click obtains a
 * FragmentActivity through getAvailableActivity and hands it to
 * TravelTrackerHelper.goToProVersion.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import valnovex.phototracker.R;
import valnovex.phototracker.TravelTrackerHelper;
import valnovex.phototracker.utils.BaseFragment;

public class GetProVersionFragment extends BaseFragment {

    private Button mBuyProButton;

    public static GetProVersionFragment newInstance() {
        GetProVersionFragment result = new GetProVersionFragment();
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_get_pro_version, container, false);

        mBuyProButton = (Button) view.findViewById(R.id.buy_pro_button);
        mBuyProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToProVersion();
            }
        });

        return view;
    }

    /**
     * goToProVersion receives the FragmentActivity supplied to the listener, not the fragment
     * itself, so the call runs only when getAvailableActivity invokes the callback.
     */
    private void goToProVersion() {
        getAvailableActivity( new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                TravelTrackerHelper.goToProVersion(activity);
            }
        } );
    }

}
