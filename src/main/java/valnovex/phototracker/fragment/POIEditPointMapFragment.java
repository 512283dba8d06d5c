/*
 * Edits the map position of one stored point of interest, identified by a UUID passed in the
 * fragment arguments. It embeds a map fragment chosen by the map engine setting, hands it a fresh
 * database copy of the POI plus a callback, and reacts to that callback. Entering move mode shows
 * a confirm/cancel bar, and a reported change stores the map's POI and shows a save/cancel bar.
 * Save writes the held POI to the database and marks the activity result OK, while cancel rolls
 * back and reloads the stored copy. While changes are unsaved, back presses blink the save bar
 * instead of leaving.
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
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.maps.google.MapGoogleSupportFragment;
import valnovex.phototracker.maps.openstreet.MapOpenStreetSupportFragment;
import valnovex.phototracker.maps.yandex.MapYandexSupportFragment;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class POIEditPointMapFragment extends BaseFragment {

    /**
     * The POI being edited. It starts as the database copy read in onCreate and is replaced by
     * whatever object the map reports through onPOIChanged; savePOI writes this field.
     */
    private POI mPOI;
    public void setPOI(POI POI) {
        this.mPOI = POI;
    }
    public POI getPOI() {
        return this.mPOI;
    }

    /**
     * True from a reported map change until save or cancel; onBackPressed reads it to block
     * leaving with unsaved edits.
     */
    private boolean mPOIChanged = false;
    public boolean isPOIChanged() {
        return mPOIChanged;
    }

    /**
     * The child map fragment placed in R.id.map_container. The button handlers cast it to
     * MapSupport, so they rely on the created engine fragment implementing that interface.
     */
    private Fragment map_container;

    private ViewGroup move_point_confirm_frame;
    private Button move_point_confirm_button;
    private Button move_point_confirm_cancel_button;

    private ViewGroup save_confirm_frame;
    private Button save_button;
    private Button cancel_button;

    public static final String EXTRA_POI_UUID = "EXTRA_POI_UUID";

    /**
     * Only the UUID goes into the arguments; the POI itself is re-read from the database whenever
     * it is needed, so the arguments survive recreation and stay the single source of the id.
     */
    public static POIEditPointMapFragment newInstance(UUID POIId) {
        Bundle args = new Bundle();
        POIEditPointMapFragment fragment = new POIEditPointMapFragment();
        args.putSerializable(EXTRA_POI_UUID, POIId);
        fragment.setArguments(args);
        return fragment;
    }

    public POIEditPointMapFragment() {
        super();
    }

    /**
     * With unsaved changes this blinks the save bar and returns false without delegating to the
     * base class handling.
     */
    @Override
    public boolean onBackPressed() {
        if(isPOIChanged()) {
            UIUtils.blink(save_confirm_frame);
            return false;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads the POI from the argument UUID; the result is null when there are no arguments or
        // no id.
        mPOI = readPOIObject();
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_poi_edit_point_map, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        // move point confirm buttons
        move_point_confirm_frame = (ViewGroup) v.findViewById(R.id.move_point_confirm_frame);
        move_point_confirm_button = (Button) v.findViewById(R.id.move_point_confirm_button);
        // Confirm only ends the move on the map side and hides the bar; nothing reaches the
        // database until the save button is pressed.
        move_point_confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit changes
                ((MapSupport) map_container).commitMoveTrackPointMode();

                clearEnterMovePOIPointModeUI();
            }
        });
        move_point_confirm_cancel_button = (Button) v.findViewById(R.id.move_point_confirm_cancel_button);
        move_point_confirm_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // rollback changes
                ((MapSupport) map_container).rollbackMoveTrackPointMode();

                clearEnterMovePOIPointModeUI();
            }
        });

        // save/cancel buttons
        save_confirm_frame = (ViewGroup) v.findViewById(R.id.save_confirm_frame);
        save_button = (Button) v.findViewById(R.id.save_button);
        // Writes the edited POI, hands the map a reloaded copy, then hides both bars and clears
        // the changed flag.
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePOI();
                readAndAssignPOI();
                clearPOIChangedStateUI();
                clearEnterMovePOIPointModeUI();
            }
        });
        cancel_button = (Button) v.findViewById(R.id.cancel_button);
        // Rolls back any move still in progress, then reassigns a fresh database copy so moves
        // committed on the map but never saved are dropped too.
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // rollback changes
                ((MapSupport) map_container).rollbackMoveTrackPointMode();

                clearEnterMovePOIPointModeUI();

                readAndAssignPOI();
                clearPOIChangedStateUI();
                clearEnterMovePOIPointModeUI();
            }
        });

        // Starting state: both bars hidden and the changed flag false, before the map is attached.
        clearEnterMovePOIPointModeUI();

        reCreateAndAttachMapFragment();
        clearPOIChangedStateUI();

        return v;
    }

    /**
     * Does nothing when there is no POI or no context; otherwise it persists mPOI, flags a
     * successful result for the caller and reloads the map.
     */
    private void savePOI() {
        if(!Utils.isNull(getPOI()) && !Utils.isNull(getContext())) {
            POIDbHelper.get(getContext()).update(getPOI());
            setActivityResultOK();
            readAndAssignPOI();
        }
    }

    /**
     * Each engine gets the same arguments and the POI_POINT_EDITOR mode; a setting that matches no
     * case returns null.
     */
    private Fragment createMapFragment() {
        Fragment newFragment = null;

        switch (Settings.get(getContext()).getMapEngine()) {
            case OPEN_STREET_MAP:
                newFragment = MapOpenStreetSupportFragment.newInstance(null, false, MapModes.POI_POINT_EDITOR);
                break;
            case GOOGLE_MAP:
                newFragment = MapGoogleSupportFragment.newInstance(null, false, MapModes.POI_POINT_EDITOR);
                break;
            case YANDEX_MAP:
                newFragment = MapYandexSupportFragment.newInstance(null, false, MapModes.POI_POINT_EDITOR);
                break;
        }

        return newFragment;
    }

    /**
     * Called from the map callback; the visibility change is posted to the UI thread of whatever
     * activity getAvailableActivity provides.
     */
    private void onEnterMoveTrackPointModeUI() {
        getAvailableActivity( new ActivityEnabledListener() {
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.setVisibility(move_point_confirm_frame, true);
                    }
                });
            }
        });
    }

    private void clearEnterMovePOIPointModeUI() {
        UIUtils.setVisibility(move_point_confirm_frame, false);
    }

    /**
     * The flag is set inside the posted runnable, so isPOIChanged turns true only once that
     * runnable has run, together with the save bar appearing.
     */
    private void onPOIPointChangedUI() {
        getAvailableActivity( new ActivityEnabledListener() {
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.setVisibility(save_confirm_frame, true);
                        mPOIChanged = true;
                    }
                });
            }
        });
    }

    private void clearPOIChangedStateUI() {
        UIUtils.setVisibility(save_confirm_frame, false);
        mPOIChanged = false;
    }

    /**
     * Removal of any existing map fragment and addition of the new one share one transaction.
     * readAndAssignPOI runs before commit, so the new map already has its POI and callback when it
     * is attached.
     */
    private void reCreateAndAttachMapFragment() {
        getAvailableActivity( new ActivityEnabledListener() {
            public void onActivityEnabled(FragmentActivity activity) {
                FragmentManager fm = activity.getSupportFragmentManager();

                // Remove old map fragment
                map_container = fm.findFragmentById(R.id.map_container);
                FragmentTransaction ft = fm.beginTransaction();
                if (!Utils.isNull(map_container)) {
                    ft.remove(map_container);
                }

                // create map fragment
                map_container = createMapFragment();

                readAndAssignPOI();

                ft.add(R.id.map_container, map_container);
                ft.commit();
            }
        });
    }

    /**
     * Does nothing until a map fragment exists, or if it is not a MapSupport. Each call passes a
     * new database read rather than mPOI, so the map always restarts from the stored state.
     */
    private void readAndAssignPOI() {
        if(Utils.isNull(map_container)) {
            return;
        }

        if (map_container instanceof MapSupport) {
            ((MapSupport)map_container).setPOI(readPOIObject());
            ((MapSupport)map_container).setMapSupportEditPOIPointCallback(new OnMapSupportEditPOIPointCallback() {
                @Override
                public void onPOIChanged(POI POI) {
                    // save for current POI object
                    setPOI(POI);
                    onPOIPointChangedUI();
                }

                @Override
                public void onEnterMovePOIPointMode() {
                    onEnterMoveTrackPointModeUI();
                }
            });
            ((MapSupport)map_container).updateContentUI();
        }
    }

    /**
     * Returns null when there are no arguments or no id; otherwise it returns whatever
     * getActivePOIById finds for that UUID.
     */
    private POI readPOIObject() {
        POI POI = null;

        if (Utils.isNull(this.getArguments())) {
            return null;
        }

        UUID poiId = (UUID)this.getArguments().getSerializable(EXTRA_POI_UUID);
        if(! Utils.isNull(poiId)) {
            POI = POIDbHelper.get(getContext()).getActivePOIById(poiId);
        }

        return POI;
    }

}
