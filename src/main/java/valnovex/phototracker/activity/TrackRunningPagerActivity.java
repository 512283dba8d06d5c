package valnovex.phototracker.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.PermissionsHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.fragment.TrackRunningMapFragment;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.others.AttachmentsHelper;
import valnovex.phototracker.others.GenericFileProvider;
import valnovex.phototracker.others.ViewPageUpdater;
import valnovex.phototracker.service.BindTrackerGPSService;
import valnovex.phototracker.service.TrackerGPSService;
import valnovex.phototracker.utils.BaseActivity;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Pager of the track being recorded by TrackerGPSService: page 0 shows the figures and the
 * controls (photo, live, stop), page 1 is TrackRunningMapFragment. The activity binds to the
 * running service and hands it to both pages.
 */
public class TrackRunningPagerActivity extends BaseActivity {

    private static final String TAG = "TrackRunningPager";

    public static final int PAGE_STATS = 0;
    public static final int PAGE_MAP = 1;

    private static final int REQUEST_TAKE_PHOTO = 100;
    private static final int REQUEST_ATTACH_PHOTO = 101;

    private ViewPager mViewPager;
    private final Fragment[] mPages = new Fragment[2];
    private TrackerGPSService mService;
    private boolean mIsBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((TrackerGPSService.LocalBinder) service).getService();
            bindPages();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    public static Intent newIntent(Context packageContext) {
        Intent intent = new Intent(packageContext, TrackRunningPagerActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_running_track_pager);

        if (Settings.get(this).isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        mViewPager = findViewById(R.id.activity_pager_running_track_view_pager);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                if (position == PAGE_MAP) {
                    return TrackRunningMapFragment.newInstance();
                }
                return TrackRunningStatsFragment.newInstance();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Restored pages come back from the FragmentManager, so they are caught here
                // rather than in getItem.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                mPages[position] = fragment;
                bindPage(fragment);
                return fragment;
            }

            @Override
            public int getCount() {
                return mPages.length;
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mPages[position] instanceof ViewPageUpdater) {
                    ((ViewPageUpdater) mPages[position]).onPageSelected();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Flags 0: the binding attaches to a started service and never creates one.
        mIsBound = bindService(new Intent(this, TrackerGPSService.class), mConnection, 0);
    }

    @Override
    protected void onStop() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
        super.onStop();
    }

    public TrackerGPSService getService() {
        return mService;
    }

    public void showPage(int page) {
        mViewPager.setCurrentItem(page);
    }

    private void bindPages() {
        for (Fragment page : mPages) {
            bindPage(page);
        }
    }

    private void bindPage(Fragment page) {
        if (!Utils.isNull(mService) && page instanceof BindTrackerGPSService) {
            ((BindTrackerGPSService) page).onBindService(mService);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Photo results belong to the stats page. The map started by the map page sits in
        // R.id.map_container of this activity and gets everything else (e.g. the photo pager).
        Fragment page = (requestCode == REQUEST_TAKE_PHOTO || requestCode == REQUEST_ATTACH_PHOTO)
                ? mPages[PAGE_STATS] : getSupportFragmentManager().findFragmentById(R.id.map_container);
        if (!Utils.isNull(page)) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stats page: distance, duration, speed, altitude, climb, points and photos of the running
     * track, refreshed every second, with the photo, live, map and stop controls.
     */
    public static class TrackRunningStatsFragment extends BaseFragment implements ViewPageUpdater, BindTrackerGPSService {

        private static final String SAVED_PHOTO_FILE_NAME = "TrackRunningStatsFragment.photo_file_name";
        private static final long UPDATE_INTERVAL_UI = 1000L;

        private TrackerGPSService mService;
        private String mPhotoFileName;
        private Timer mTimerUI;

        private TextView mTrackTypeTextView;
        private TextView mStartTimeTextView;
        private TextView mDistanceTextView;
        private TextView mDurationTextView;
        private TextView mSpeedTextView;
        private TextView mAltitudeTextView;
        private TextView mClimbUpTextView;
        private TextView mClimbDownTextView;
        private TextView mPointsTextView;
        private TextView mPhotosTextView;
        private CheckBox mLiveCheckBox;

        public TrackRunningStatsFragment() {
        }

        public static TrackRunningStatsFragment newInstance() {
            return new TrackRunningStatsFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (!Utils.isNull(savedInstanceState)) {
                mPhotoFileName = savedInstanceState.getString(SAVED_PHOTO_FILE_NAME);
            }
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            // The camera may outlive this activity, so the expected file name is kept.
            outState.putString(SAVED_PHOTO_FILE_NAME, mPhotoFileName);
            super.onSaveInstanceState(outState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.page_running_track_stats, container, false);

            mTrackTypeTextView = v.findViewById(R.id.running_stats_track_type_text_view);
            mStartTimeTextView = v.findViewById(R.id.running_stats_start_time_text_view);
            mDistanceTextView = v.findViewById(R.id.running_stats_distance_text_view);
            mDurationTextView = v.findViewById(R.id.running_stats_duration_text_view);
            mSpeedTextView = v.findViewById(R.id.running_stats_speed_text_view);
            mAltitudeTextView = v.findViewById(R.id.running_stats_altitude_text_view);
            mClimbUpTextView = v.findViewById(R.id.running_stats_climb_up_text_view);
            mClimbDownTextView = v.findViewById(R.id.running_stats_climb_down_text_view);
            mPointsTextView = v.findViewById(R.id.running_stats_points_text_view);
            mPhotosTextView = v.findViewById(R.id.running_stats_photos_text_view);

            mLiveCheckBox = v.findViewById(R.id.running_stats_live_check_box);
            mLiveCheckBox.setOnClickListener(view -> switchLive(mLiveCheckBox.isChecked()));

            Button takePhotoButton = v.findViewById(R.id.running_stats_take_photo_button);
            takePhotoButton.setOnClickListener(view -> takePhoto());

            Button attachPhotoButton = v.findViewById(R.id.running_stats_attach_photo_button);
            attachPhotoButton.setOnClickListener(view -> getAvailableActivity(activity ->
                    AttachmentsHelper.browseImageFiles(activity, REQUEST_ATTACH_PHOTO, true)));

            Button mapButton = v.findViewById(R.id.running_stats_map_button);
            mapButton.setOnClickListener(view -> getAvailableActivity(activity -> {
                if (activity instanceof TrackRunningPagerActivity) {
                    ((TrackRunningPagerActivity) activity).showPage(PAGE_MAP);
                }
            }));

            Button stopButton = v.findViewById(R.id.running_stats_stop_button);
            stopButton.setOnClickListener(view -> confirmStop());

            updateUI();
            return v;
        }

        @Override
        public void onResume() {
            super.onResume();
            startTimerUI();
        }

        @Override
        public void onPause() {
            stopTimerUI();
            super.onPause();
        }

        private void startTimerUI() {
            stopTimerUI();
            mTimerUI = new Timer();
            mTimerUI.schedule(new TimerTask() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();
                    if (!Utils.isNull(activity)) {
                        activity.runOnUiThread(() -> updateUI());
                    }
                }
            }, 0L, UPDATE_INTERVAL_UI);
        }

        private void stopTimerUI() {
            if (!Utils.isNull(mTimerUI)) {
                mTimerUI.cancel();
                mTimerUI = null;
            }
        }

        @Override
        public void onBindService(TrackerGPSService trackerGPSService) {
            mService = trackerGPSService;
            updateUI();
        }

        @Override
        public void onPageSelected() {
            updateUI();
        }

        private Track getTrack() {
            return Utils.isNull(mService) ? null : mService.getCurrentTrack();
        }

        @Override
        public void updateUI() {
            Context context = getContext();
            Track track = getTrack();
            if (Utils.isNullVarArgs(context, track, mDistanceTextView) || !isAdded()) {
                return;
            }

            mTrackTypeTextView.setText(getTrackTypeTitle(track.getTrackType()));
            mStartTimeTextView.setText(DateUtils.getShortTimeFormatted(track.getStartTime(), track.getTimeZone()));
            mDistanceTextView.setText(TrackUtils.getDistanceFormatted(track, context) + " "
                    + MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context));

            long durationMillis = track.getDurationTimeStillRunning();
            mDurationTextView.setText(DateUtils.getShortDurationFormatted(durationMillis));

            // Average speed per hour in the distance units shown above, e.g. 5.00 km in 1 h gives
            // 5.0.
            double hours = durationMillis / 3600000.0D;
            double distanceShown = MetricsUtils.toMiles(track.getDistance(), context);
            mSpeedTextView.setText(hours > 0
                    ? String.format(Locale.getDefault(), "%.1f %s", distanceShown / hours,
                        MetricsUtils.getStringMetrics(R.string.speed_miles, R.string.speed_metrics, context))
                    : StringUtils.EMPTY_STRING);

            TrackLocation last = track.getLastTrackItem();
            mAltitudeTextView.setText(Utils.isNull(last) ? StringUtils.EMPTY_STRING
                    : String.format(Locale.getDefault(), "%d %s",
                        MetricsUtils.toFeet(last.getAltitude(), context).longValue(),
                        MetricsUtils.getStringMetrics(R.string.altitude_miles, R.string.altitude_metrics, context)));
            mClimbUpTextView.setText(String.format(Locale.getDefault(), "%d %s",
                    MetricsUtils.toFeet(track.getTotalClimbUp(), context).longValue(),
                    MetricsUtils.getStringMetrics(R.string.altitude_miles, R.string.altitude_metrics, context)));
            mClimbDownTextView.setText(String.format(Locale.getDefault(), "%d %s",
                    MetricsUtils.toFeet(track.getTotalClimbDown(), context).longValue(),
                    MetricsUtils.getStringMetrics(R.string.altitude_miles, R.string.altitude_metrics, context)));

            mPointsTextView.setText(String.valueOf(Utils.isNull(track.getTrackData()) ? 0 : track.getTrackData().size()));
            mPhotosTextView.setText(String.valueOf(Utils.isNull(track.getPhotoFiles()) ? 0 : track.getPhotoFiles().size()));

            mLiveCheckBox.setChecked(track.isOnline());
        }

        private String getTrackTypeTitle(Track.TrackTypes trackType) {
            if (Utils.isNull(trackType)) {
                return StringUtils.EMPTY_STRING;
            }
            switch (trackType) {
                case RUN_TRACK_TYPE:
                    return getString(R.string.run_comment);
                case BIKE_TRACK_TYPE:
                    return getString(R.string.bike_comment);
                case SKI_TRACK_TYPE:
                    return getString(R.string.ski_comment);
                case CAR_TRACK_TYPE:
                    return getString(R.string.car_comment);
                case TRAIN_TRACK_TYPE:
                    return getString(R.string.train_comment);
                case OTHER_TRACK_TYPE:
                    return getString(R.string.other_comment);
                case WALK_TRACK_TYPE:
                default:
                    return getString(R.string.walk_comment);
            }
        }

        /**
         * Live needs a signed-in user, because the track is uploaded to the backend.
         */
        private void switchLive(boolean online) {
            if (Utils.isNull(mService)) {
                mLiveCheckBox.setChecked(false);
                return;
            }
            if (online && Utils.isNull(CurrentUser.get(getContext()).getCurrentUser())) {
                mLiveCheckBox.setChecked(false);
                Toast.makeText(getContext(), R.string.running_stats_live_needs_login, Toast.LENGTH_LONG).show();
                return;
            }
            mService.setOnline(online);
        }

        private void confirmStop() {
            if (Utils.isNull(getContext())) {
                return;
            }
            MessageUtils.showMessageBox(R.string.running_stats_stop_confirm_title,
                    R.string.running_stats_stop_confirm_message,
                    R.string.running_stats_stop, R.string.dialog_button_cancel,
                    getContext(), new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String newValue) {
                            stopRecording();
                        }

                        @Override
                        public void onCancelPressed() {

                        }
                    });
        }

        private void stopRecording() {
            stopTimerUI();
            if (!Utils.isNull(mService)) {
                mService.stopService();
            }
            getAvailableActivity(FragmentActivity::finish);
        }

        /**
         * The camera writes into a new file of the photo folder; the default camera app from the
         * settings is used when one is set.
         */
        private void takePhoto() {
            getAvailableActivity(activity -> {
                if (!PermissionsHelper.checkStoragePermissions(activity)) {
                    return;
                }
                try {
                    String photoFileName = Track.getNewPhotoFileName();
                    File photoFile = BitmapUtils.getFile(photoFileName, BitmapUtils.BitmapSourceTypes.PICTURES_DIRECTORY, activity);
                    if (Utils.isNull(photoFile)) {
                        return;
                    }
                    Uri photoUri = GenericFileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".valnovex.phototracker.provider", photoFile);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    String photoApp = Settings.get(activity).getPhotoDefaultApp();
                    if (!Settings.get(activity).isMultiPhotoApps() && !StringUtils.isNullOrBlank(photoApp)) {
                        intent.setPackage(photoApp);
                    }
                    activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                    mPhotoFileName = photoFileName;
                } catch (Exception e) {
                    Log.e(TAG, "takePhoto: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                    Toast.makeText(getContext(), R.string.running_stats_no_camera, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            if (requestCode == REQUEST_TAKE_PHOTO) {
                if (!Utils.isNull(mService) && !StringUtils.isNullOrBlank(mPhotoFileName)) {
                    mService.addPhoto(mPhotoFileName);
                }
                mPhotoFileName = null;
                updateUI();
            } else if (requestCode == REQUEST_ATTACH_PHOTO) {
                Track track = getTrack();
                if (Utils.isNullVarArgs(track, data, getContext())) {
                    return;
                }
                // Several files arrive as clip data, one file as the data URI. Each attach saves
                // the track.
                if (!Utils.isNull(data.getClipData())) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        TrackUtils.attachPhotoFile(track, data.getClipData().getItemAt(i).getUri(), getContext());
                    }
                } else if (!Utils.isNull(data.getData())) {
                    TrackUtils.attachPhotoFile(track, data.getData(), getContext());
                }
                updateUI();
            }
        }
    }
}
