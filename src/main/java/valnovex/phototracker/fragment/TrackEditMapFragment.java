/*
 * Hosts a map fragment in track-points editor mode for one track that is loaded from the database
 * by the UUID in the fragment arguments, and shows two confirmation bars over the map. The map
 * fragment reports edits through a callback. A pending point move shows the move-point bar, and a
 * changed track replaces mTrack and shows the save bar. Save recalculates totals and start/end
 * times, updates the database row, calls setActivityResultOK and reloads the stored track into the
 * map. Cancel only reloads the stored track. While unsaved changes exist, back is refused and the
 * save bar blinks.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.maps.google.MapGoogleSupportFragment;
import valnovex.phototracker.maps.openstreet.MapOpenStreetSupportFragment;
import valnovex.phototracker.maps.yandex.MapYandexSupportFragment;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class TrackEditMapFragment extends BaseFragment {
    /**
     * Argument key under which newInstance stores the track UUID and readTrackObject reads it
     * back.
     */
    private static final String EXTRA_TRACK_UUID = "EXTRA_TRACK_UUID";

    /**
     * The map fragment in R.id.map_container, cast to MapSupport wherever it is used. It is
     * assigned inside the activity callback of reCreateAndAttachMapFragment, so it can be null
     * before that callback runs.
     */
    private Fragment map_container;
    private Button move_point_confirm_button;
    private Button move_point_confirm_cancel_button;
    private ViewGroup move_point_confirm_frame;
    /**
     * The track being edited: loaded in onCreate, replaced by the map's onTrackChanged callback,
     * and recalculated and persisted by saveTrack.
     */
    private Track mTrack;

    private ViewGroup save_confirm_frame;
    private Button save_button;
    private Button cancel_button;

    /**
     * Becomes true when the map reports a change and goes back to false on save or cancel;
     * onBackPressed checks it to stop leaving with unsaved edits.
     */
    private boolean mTrackChanged = false;

    public void setTrack(Track track){
        mTrack = track;
    }

    public Track getTrack(){
        return mTrack;
    }

    public boolean isTrackChanged() {
        return mTrackChanged;
    }

    public TrackEditMapFragment() {
    }

    /**
     * The UUID is kept in the arguments Bundle, so readTrackObject can reload the track from the
     * database at any later point.
     */
    public static TrackEditMapFragment newInstance(UUID trackId) {
        Bundle args = new Bundle();
        TrackEditMapFragment fragment = new TrackEditMapFragment();
        args.putSerializable(EXTRA_TRACK_UUID, trackId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onBackPressed() {
        // With unsaved changes, super is not called and false is returned, and the save bar blinks
        // to point the user at save or cancel.
        if (isTrackChanged()) {
            UIUtils.blink(save_confirm_frame);
            return false;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments is already set by newInstance here, so the track can be read from the
        // database before super.onCreate runs.
        mTrack = readTrackObject();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track_edit_map, container, false);

        resetTitleAndAddBackButton(view, R.id.top_toolbar);

// on track edit
        // confirm edit move point
        move_point_confirm_frame = view.findViewById(R.id.move_point_confirm_frame);

        move_point_confirm_button = view.findViewById(R.id.move_point_confirm_button);
        // Commit applies the pending move in the map fragment and rollback reverts it; both then
        // hide the move-point bar.
        move_point_confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MapSupport)map_container).commitMoveTrackPointMode();
                clearEnterMoveTrackPointModeUI();
            }
        });

        move_point_confirm_cancel_button = view.findViewById(R.id.move_point_confirm_cancel_button);
        move_point_confirm_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MapSupport)map_container).rollbackMoveTrackPointMode();
                clearEnterMoveTrackPointModeUI();
            }
        });

        // confirm save
        save_confirm_frame = view.findViewById(R.id.save_confirm_frame);

        save_button = view.findViewById(R.id.save_button);
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveTrack reloads the track itself when it succeeds; the calls after it still
                // reset both bars and mTrackChanged when saveTrack skipped its work because the
                // track or context was null.
                saveTrack();
                readAndAssignTrack();
                clearTrackChangedStateUI();
                clearEnterMoveTrackPointModeUI();
            }
        });

        cancel_button = view.findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards the edits shown on the map by handing it a fresh copy of the
                // stored track, then hides both bars and clears the changed flag.
                readAndAssignTrack();
                clearTrackChangedStateUI();
                clearEnterMoveTrackPointModeUI();
            }
        });

        // init UI
        clearEnterMoveTrackPointModeUI();

        reCreateAndAttachMapFragment();
        clearTrackChangedStateUI();

        return view;
    }

    private void saveTrack(){
        // Does nothing without a track or without a context. Totals and start/end times are
        // recalculated before the update, so the stored row matches the edited points.
        if(!Utils.isNull(getTrack()) && !Utils.isNull(getContext())) {
            // re-calculate track in memory
            getTrack().recalculateTotals();
            getTrack().recalcStartTime();
            getTrack().recalcEndTime();

            // persist
            TrackDbHelper trackDbHelper = TrackDbHelper.get(getContext());
            // finalize track info in DB
            trackDbHelper.update(getTrack());

            // Called only after the database update.
            setActivityResultOK();

            // refresh counters
            readAndAssignTrack();
            // continue edit on the map .... do not close activity
        }
    }

    /**
     * Picks the map implementation from the map engine setting, each opened in TRACK_POINTS_EDITOR
     * mode for mTrack's UUID. mTrack must be non-null here, and an engine with no matching case
     * returns null.
     */
    private Fragment createMapFragment() {
        Fragment fragment = null;
        switch (Settings.get(getContext()).getMapEngine()) {
            case OPEN_STREET_MAP:
                fragment = MapOpenStreetSupportFragment.newInstance(mTrack.getUUID(), false, MapModes.TRACK_POINTS_EDITOR);
                break;
            case GOOGLE_MAP:
                fragment = MapGoogleSupportFragment.newInstance(mTrack.getUUID(), false, MapModes.TRACK_POINTS_EDITOR);
                break;
            case YANDEX_MAP:
                fragment = MapYandexSupportFragment.newInstance(mTrack.getUUID(), false, MapModes.TRACK_POINTS_EDITOR);
                break;
        }
        return fragment;
    }

    /**
     * Posts the visibility change to the UI thread of an available activity, so it can be called
     * from the map callback whatever thread it runs on.
     */
    private void onEnterMoveTrackPointModeUI() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        move_point_confirm_frame.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    private void clearEnterMoveTrackPointModeUI() {
        move_point_confirm_frame.setVisibility(View.GONE);
    }

    /**
     * mTrackChanged is set inside the posted runnable, so the flag turns true only when the save
     * bar is actually shown.
     */
    private void onTrackPointsChangedUI() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        save_confirm_frame.setVisibility(View.VISIBLE);
                        mTrackChanged = true;
                    }
                });
            }
        });
    }

    private void clearTrackChangedStateUI() {
        save_confirm_frame.setVisibility(View.GONE);
        mTrackChanged = false;
    }

    /**
     * Swaps the map fragment in one transaction, removing any existing one and adding a new one.
     * The track and callback are assigned before the add, because a freshly created map fragment
     * has no track.
     */
    private void reCreateAndAttachMapFragment() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                FragmentManager fm = activity.getSupportFragmentManager();
                map_container = fm.findFragmentById(R.id.map_container);
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                if(!Utils.isNull(map_container)) {
                    fragmentTransaction.remove(map_container);
                }
                map_container = createMapFragment();
                // map fragment does not have Track at this time.
                // So assign track and refresh all for re-created fragment
                readAndAssignTrack();
                fragmentTransaction.add(R.id.map_container, map_container);
                fragmentTransaction.commit();
            }
        });
    }

    /**
     * Loads the track from the database by the argument UUID rather than using mTrack, gives it to
     * the map, registers the edit callbacks and asks the map to refresh. Does nothing if the map
     * is missing or is not a MapSupport.
     */
    private void readAndAssignTrack() {
        if (!Utils.isNull(map_container)) {
            if (map_container instanceof MapSupport) {
                ((MapSupport)map_container).setTrack(readTrackObject());
                ((MapSupport)map_container).setMapSupportEditTrackPointsCallback(new OnMapSupportEditTrackPointsCallback() {
                    @Override
                    public void onTrackChanged(Track track) {
                        // The edited track replaces mTrack, so the next saveTrack persists exactly
                        // what the map edited.
                        setTrack(track);
                        onTrackPointsChangedUI();
                    }
                    @Override
                    public void onEnterMoveTrackPointMode() {
                        onEnterMoveTrackPointModeUI();
                    }
                });
                ((MapSupport)map_container).updateContentUI();
            }
        }
    }

    /**
     * Returns null when there are no arguments or no UUID; otherwise returns whatever
     * TrackDbHelper.getTrack gives for that id.
     */
    private Track readTrackObject() {
        if (Utils.isNull(getArguments())) {
            return null;
        }
        UUID trackId = (UUID) getArguments().getSerializable(EXTRA_TRACK_UUID);
        if(!Utils.isNull(trackId)) {
            return TrackDbHelper.get(getContext()).getTrack(trackId);
        }
        return null;
    }

}
