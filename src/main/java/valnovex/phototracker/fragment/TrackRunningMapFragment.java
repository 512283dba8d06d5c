/*
 * Shows the live map while a track is being recorded. It adds a map fragment in TRACK_RECORD mode,
 * chosen by the map engine setting, to the host activity's R.id.map_container, or reuses one
 * already there. The map gets the GPS service's current track from whichever happens second: map
 * creation sets it if the service is already bound, and onBindService sets it if the map already
 * exists. A left-arrow button moves the activity's ViewPager to page 0, and selecting this page
 * refreshes the map bitmaps.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.maps.google.MapGoogleSupportFragment;
import valnovex.phototracker.maps.openstreet.MapOpenStreetSupportFragment;
import valnovex.phototracker.maps.yandex.MapYandexSupportFragment;
import valnovex.phototracker.others.ViewPageUpdater;
import valnovex.phototracker.service.BindTrackerGPSService;
import valnovex.phototracker.service.TrackerGPSService;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.Utils;

public class TrackRunningMapFragment extends BaseFragment implements ViewPageUpdater, BindTrackerGPSService {
    /**
     * The map fragment seen through MapSupport; set when it is created or when an existing one is
     * found in the container.
     */
    private MapSupport mMapFragment;
    /**
     * Recording service handed over by onBindService; null until then.
     */
    private TrackerGPSService mService;

    public TrackRunningMapFragment() {
    }

    public static TrackRunningMapFragment newInstance(){
        return new TrackRunningMapFragment();
    }

    /**
     * Passes null as the track id; the track is set from the service instead, if the service is
     * already bound.
     */
    private Fragment createMapFragment() {
        switch (Settings.get(getContext()).getMapEngine()) {
            case OPEN_STREET_MAP:
                mMapFragment = MapOpenStreetSupportFragment.newInstance(null, false, MapModes.TRACK_RECORD);
                break;
            case GOOGLE_MAP:
                mMapFragment = MapGoogleSupportFragment.newInstance(null, false, MapModes.TRACK_RECORD);
                break;
            case YANDEX_MAP:
                mMapFragment = MapYandexSupportFragment.newInstance(null, false, MapModes.TRACK_RECORD);
                break;
        }
        if((!Utils.isNull(mMapFragment)) && (!Utils.isNull(mService))) {
            mMapFragment.setTrack(mService.getCurrentTrack());
        }
        return (Fragment)mMapFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes together with mService and
        // mMapFragment, while onCreateView still runs again on it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_running_track_map, container, false);

        addMapFragment();

        ImageButton arrow_left_button = view.findViewById(R.id.arrow_left_button);
        arrow_left_button.bringToFront();
        // The left arrow switches the activity's ViewPager back to page 0.
        arrow_left_button.setOnClickListener( view1 -> getAvailableActivity(activity -> {
            ViewPager pager = activity.findViewById(R.id.activity_pager_running_track_view_pager);
            pager.setCurrentItem(0);
        }));

        return view;
    }

    private void addMapFragment() {
        getAvailableActivity(activity -> {
            try {
                FragmentManager fm = activity.getSupportFragmentManager();
                // Reuses a map fragment already in the container instead of adding a second one.
                Fragment fragment = fm.findFragmentById(R.id.map_container);
                if (Utils.isNull(fragment)) {
                    fragment = createMapFragment();
                    fm.beginTransaction().add(R.id.map_container, fragment).commit();
                } else {
                    mMapFragment = (MapSupport) fragment;
                    if (!Utils.isNull(mService)) {
                        mMapFragment.setTrack(mService.getCurrentTrack());
                    }
                }
            } catch (Exception e) {
                Log.e("BaseFragment", "addMapFragment: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            }
        });
    }

    @Override
    public void onPageSelected() {
        // Runs when the pager selects this page; skipped until a map fragment exists.
        if(!Utils.isNull(mMapFragment)) {
            this.mMapFragment.updateBitmapsUI();
        }
    }

    @Override
    public void onBindService(TrackerGPSService service) {
        mService = service;
        // Covers a service that binds after the map was created.
        if((!Utils.isNull(mMapFragment)) && (!Utils.isNull(mService))) {
            mMapFragment.setTrack(mService.getCurrentTrack());
        }
    }

}
