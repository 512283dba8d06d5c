/*
 * Shows a checklist of the device conditions the tracker depends on: location services, foreground
 * plus background location permission, battery optimization exemption and the permission-removal
 * option. Each has a passed or failed label, plus two rows that only open settings screens.
 * onCreateView binds the views and gives each row's frame and its settings button the same click
 * action. onResume and the refresh button call updateUI, which runs the synchronous checks, sets
 * their labels and then starts the asynchronous permission-removal check. The bottom message and
 * alert image summarize every check; they are set first from the synchronous results and again
 * when the asynchronous result arrives.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import valnovex.phototracker.IssuesHelper;
import valnovex.phototracker.PermissionsLocationHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.activity.SettingsActivity;
import valnovex.phototracker.service.TrackerLocationServicesHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class IssuesFragment extends BaseFragment {
    private static final String TAG = "IssuesFragment";

    // Issue: Permission removal option enabled
    private ViewGroup permission_removal_issue_frame;
    /**
     * Shown only while the asynchronous permission-removal check is running; no other issue has a
     * progress frame because the other checks return immediately.
     */
    private ViewGroup permission_removal_issue_progress_frame;
    private TextView permission_removal_issue_configured_textview;
    private TextView permission_removal_issue_failed_textview;
    private ImageButton permission_removal_issue_settings_button;

    // Issue: Location Services toggle off
    private ViewGroup location_issue_frame;
    /**
     * Exactly one of each configured/failed pair is made visible by updateUI, chosen by the
     * matching check result.
     */
    private TextView location_issue_configured_textview;
    private TextView location_issue_failed_textview;
    private ImageButton location_issue_settings_button;

    // Issue: Location All Time Access
    private ViewGroup location_all_time_issue_frame;
    private TextView location_all_time_issue_configured_textview;
    private TextView location_all_time_issue_failed_textview;
    private ImageButton location_all_time_issue_settings_button;

    // Issue: Power management
    private ViewGroup power_management_issue_frame;
    private TextView power_management_issue_configured_textview;
    private TextView power_management_issue_failed_textview;
    private ImageButton power_management_issue_settings_button;

    // Issues: Autostart, Add GPS Search
    private ViewGroup autostart_issue_frame;
    /**
     * The autostart and GPS search rows have no status labels; updateUI never touches them, so
     * they only navigate to settings.
     */
    private ImageButton autostart_issue_settings_button;
    private ViewGroup add_gps_search_issue_frame;
    private ImageButton add_gps_search_issue_settings_button;

    // bottom
    private TextView bottom_message_configured_textview;
    private TextView bottom_message_failed_textview;

    private ImageView issue_image_view;

    private ImageButton refresh_button;

    @NonNull
    public static IssuesFragment newInstance() {
        return new IssuesFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_issues, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        issue_image_view = v.findViewById(R.id.issue_image_view);

        refresh_button = v.findViewById(R.id.refresh_button);
        // Tapping refresh reruns every check, including starting a new asynchronous
        // permission-removal check.
        UIUtils.setOnClickListener(refresh_button, view -> {
            updateUI();
        });

        // Issue: Location Services toggle off
        location_issue_frame = v.findViewById(R.id.location_issue_frame);
        location_issue_configured_textview = v.findViewById(R.id.location_issue_configured_textview);
        location_issue_failed_textview = v.findViewById(R.id.location_issue_failed_textview);
        location_issue_settings_button = v.findViewById(R.id.location_issue_settings_button);
        // The frame and the button share one action, so tapping anywhere on the row does the same
        // as tapping the icon.
        UIUtils.setOnClickListener(location_issue_frame, view -> {
            IssuesHelper.startSystemGPSSettingsDialog(getContext());
        });
        UIUtils.setOnClickListener(location_issue_settings_button, view -> {
            IssuesHelper.startSystemGPSSettingsDialog(getContext());
        });

        // Issue: Location All Time Access
        location_all_time_issue_frame = v.findViewById(R.id.location_all_time_issue_frame);
        location_all_time_issue_configured_textview = v.findViewById(R.id.location_all_time_issue_configured_textview);
        location_all_time_issue_failed_textview = v.findViewById(R.id.location_all_time_issue_failed_textview);
        location_all_time_issue_settings_button = v.findViewById(R.id.location_all_time_issue_settings_button);
        // The all-time location, power management, permission removal and autostart rows all open
        // the app settings dialog; only the location services row opens the system GPS dialog.
        UIUtils.setOnClickListener(location_all_time_issue_frame, view -> {
            IssuesHelper.startAppSettingsDialog(getContext());
        });
        UIUtils.setOnClickListener(location_all_time_issue_settings_button, view -> {
            IssuesHelper.startAppSettingsDialog(getContext());
        });

        // Issue: Power management
        power_management_issue_frame = v.findViewById(R.id.power_management_issue_frame);
        power_management_issue_configured_textview = v.findViewById(R.id.power_management_issue_configured_textview);
        power_management_issue_failed_textview = v.findViewById(R.id.power_management_issue_failed_textview);
        power_management_issue_settings_button = v.findViewById(R.id.power_management_issue_settings_button);
        UIUtils.setOnClickListener(power_management_issue_frame, view -> {
            IssuesHelper.startAppSettingsDialog(getContext());
        });
        UIUtils.setOnClickListener(power_management_issue_settings_button, view -> {
            IssuesHelper.startAppSettingsDialog(getContext());
        });

        // Issue: Permission removal option enabled
        permission_removal_issue_frame = v.findViewById(R.id.permission_removal_issue_frame);
        permission_removal_issue_progress_frame = v.findViewById(R.id.permission_removal_issue_progress_frame);
        permission_removal_issue_configured_textview = v.findViewById(R.id.permission_removal_issue_configured_textview);
        permission_removal_issue_failed_textview = v.findViewById(R.id.permission_removal_issue_failed_textview);
        permission_removal_issue_settings_button = v.findViewById(R.id.permission_removal_issue_settings_button);
        UIUtils.setOnClickListener(permission_removal_issue_frame, view -> {
            IssuesHelper.startAppSettingsDialog(getContext());
        });
        UIUtils.setOnClickListener(permission_removal_issue_settings_button, view -> {
            IssuesHelper.startAppSettingsDialog(getContext());
        });

        // Issue: Autostart
        autostart_issue_frame = v.findViewById(R.id.autostart_issue_frame);
        autostart_issue_settings_button = v.findViewById(R.id.autostart_issue_settings_button);
        UIUtils.setOnClickListener(autostart_issue_frame, view -> {
            IssuesHelper.startAppSettingsDialog(getContext());
        });
        UIUtils.setOnClickListener(autostart_issue_settings_button, view -> {
            IssuesHelper.startAppSettingsDialog(getContext());
        });

        // Issue: Add GPS Search and toggle off
        add_gps_search_issue_frame = v.findViewById(R.id.add_gps_search_issue_frame);
        add_gps_search_issue_settings_button = v.findViewById(R.id.add_gps_search_issue_settings_button);
        // The key string goes unchanged to SettingsActivity.newIntent; changing it here alone
        // changes which setting is requested.
        UIUtils.setOnClickListener(add_gps_search_issue_frame, view -> {
            startActivity(SettingsActivity.newIntent("on_location_changed_switch", getContext()));
        });
        UIUtils.setOnClickListener(add_gps_search_issue_settings_button, view -> {
            startActivity(SettingsActivity.newIntent("on_location_changed_switch", getContext()));
        });

        // bottom
        bottom_message_configured_textview = v.findViewById(R.id.bottom_message_configured_textview);
        bottom_message_failed_textview = v.findViewById(R.id.bottom_message_failed_textview);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rerunning the checks on resume picks up changes the user made in the settings screens
        // that the rows opened.
        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // Every check needs a Context; without one, for example once the fragment is detached, the
        // labels are left as they are.
        if (Utils.isNull(getContext())) {
            return;
        }

        // Issue: Location Services toggle off
        final boolean bLocationPermission = TrackerLocationServicesHelper.checkLocationServices(getContext(), true);
        UIUtils.setVisibility(location_issue_configured_textview, bLocationPermission);
        UIUtils.setVisibility(location_issue_failed_textview, !bLocationPermission);

        // Issue: Location All Time Access
        final boolean bBackgroundLocationPermission = PermissionsLocationHelper.checkLocationPermissionsSilent(getContext())
                & PermissionsLocationHelper.checkBackgroundLocationPermissionsSilent(getContext());
        UIUtils.setVisibility(location_all_time_issue_configured_textview, bBackgroundLocationPermission);
        UIUtils.setVisibility(location_all_time_issue_failed_textview, !bBackgroundLocationPermission);

        // Issue: Power management
        final boolean bIsIgnoringBatteryOptimizations = IssuesHelper.isIgnoringBatteryOptimizations(getContext());
        UIUtils.setVisibility(power_management_issue_configured_textview, bIsIgnoringBatteryOptimizations);
        UIUtils.setVisibility(power_management_issue_failed_textview, !bIsIgnoringBatteryOptimizations);

        // Issue: Permission removal option enabled
        UIUtils.setVisibility(permission_removal_issue_progress_frame, true);
        UIUtils.setVisibility(permission_removal_issue_configured_textview, false);
        UIUtils.setVisibility(permission_removal_issue_failed_textview, false);
        // The result is applied through the activity from getAvailableActivity and posted with
        // runOnUiThread, so the views are updated on the main thread whichever thread delivers the
        // callback.
        IssuesHelper.startIsPermissionRemovalOptionDisabled(getContext(), new IssuesHelper.OnCompleted() {
            @Override
            public void onCompleted(boolean bIssueExists) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UIUtils.setVisibility(permission_removal_issue_progress_frame, false);
                                UIUtils.setVisibility(permission_removal_issue_configured_textview, !bIssueExists);
                                UIUtils.setVisibility(permission_removal_issue_failed_textview, bIssueExists);
                                // Recomputes the summary with all four results, using the three
                                // booleans captured by this updateUI call.
                                updateAllSettingsUI(
                                        !bLocationPermission
                                                || !bBackgroundLocationPermission
                                                || !bIsIgnoringBatteryOptimizations
                                                || bIssueExists
                                );
                            }
                        });
                    }
                });
            }
        });

        // Sets a provisional summary from the three synchronous checks while the
        // permission-removal result is still pending.
        updateAllSettingsUI(
                !bLocationPermission
                || !bBackgroundLocationPermission
                || !bIsIgnoringBatteryOptimizations
        );
    }

    /**
     * true shows the failed message and the ic_alert image; false shows the configured message and
     * the gray alert image. For example, location services off gives true.
     */
    private void updateAllSettingsUI(boolean bShowIssue) {
        UIUtils.setVisibility(bottom_message_configured_textview, !bShowIssue);
        UIUtils.setVisibility(bottom_message_failed_textview, bShowIssue);

        UIUtils.setImageResource(issue_image_view, bShowIssue ? R.mipmap.ic_alert : R.mipmap.ic_alert_gray);
    }
}
