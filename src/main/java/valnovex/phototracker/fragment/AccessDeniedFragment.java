/*
 * Shows a screen the user cannot back out of while access is denied. It offers store download
 * links, an appeal email and a retry button. The retry checks connectivity, shows a modal spinner,
 * asks the backend for the access-denied state and then reads Settings again. When the flag has
 * cleared, it finishes the host activity. Every click goes through getAvailableActivity with an
 * ActivityEnabledListener, except the email click, which uses the context directly.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.EMailTrackHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.RequestBackendHelper;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.SpinnerProgress;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class AccessDeniedFragment extends BaseFragment {
    private static final String TAG = "AccessDeniedFragment";

    public static AccessDeniedFragment newInstance() {
        return new AccessDeniedFragment();
    }

    @Override
    public boolean onBackPressed() { // we make back button inactive
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_access_denied, container, false);

        ImageView appProImageView = view.findViewById(R.id.app_pro_image);
        appProImageView.setVisibility(ProtectUtils.isProVersion() ? View.VISIBLE : View.GONE);

        // Each store frame opens a free download link taken from a string resource.
        // startWebLinkNoException receives the activity supplied to the callback.
        ViewGroup playMarketFrame = view.findViewById(R.id.play_market_frame);
        playMarketFrame.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        ProtectUtils.startWebLinkNoException(getString( R.string.app_play_market_link_free ), activity);
                    }
                });
            }
        });

        ViewGroup amazonFrame = view.findViewById(R.id.amazon_frame);
        amazonFrame.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        // Unlike the other store frames, this one calls startAmazonLink with the
                        // package name instead of a resource link.
                        ProtectUtils.startAmazonLink("valnovex.phototracker", activity);
                    }
                });
            }
        });

        ViewGroup huaweiFrame = view.findViewById(R.id.huawei_frame);
        huaweiFrame.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        ProtectUtils.startWebLinkNoException(getString( R.string.app_huawei_free_link ), activity);
                    }
                });
            }
        });

        ViewGroup nashstoreFrame = view.findViewById(R.id.nashstore_frame);
        nashstoreFrame.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        ProtectUtils.startWebLinkNoException(getString( R.string.app_nashstore_free_link ), activity);
                    }
                });
            }
        });

        ViewGroup rustoreFrame = view.findViewById(R.id.rustore_frame);
        rustoreFrame.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        ProtectUtils.startWebLinkNoException(getString( R.string.app_rustore_free_link ), activity);
                    }
                });
            }
        });

        TextView appEmailTextView = view.findViewById(R.id.app_email_text_view);
        appEmailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When CurrentUser has no current user, the tap does nothing and no email is
                // composed.
                if (Utils.isNull(CurrentUser.get(getContext()).getCurrentUser())) {
                    return;
                }
                // The subject is email_title formatted with a suffix followed by ". " and
                // appeal_title. A legal pro build gets pro_suffix, a non-pro build gets an empty
                // suffix, and a pro build that fails the legal check gets pro_illegal_suffix.
                EMailTrackHelper.sendEMail( getString(R.string.email_title,
                                ( ProtectUtils.isProLegalVersion(getContext()) ? getString(R.string.pro_suffix)
                                        : ( !ProtectUtils.isProVersion() ? StringUtils.EMPTY_STRING : getString(R.string.pro_illegal_suffix) )))
                        + ". "+getString(R.string.appeal_title)
                        , getContext());
            }
        });

        ViewGroup tryAgainFrame = view.findViewById(R.id.try_again_frame);
        tryAgainFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        // The connectivity check runs before the spinner starts, so an offline tap
                        // returns without leaving a spinner on screen.
                        if (!ConnectivityStatus.isConnectedWithMessage(getContext())) {
                            return;
                        }
                        // The modal spinner starts before the request, so each result path below
                        // has to stop it or it stays up.
                        SpinnerProgress spinnerProgress = SpinnerProgress.newInstanceAndStart(
                                R.string.backend_progress_message_modal, activity);
                        RequestBackendHelper.requestAccessDeniedState(getContext(),
                                new OnTaskFinished() {
                                    @Override
                                    public void onTaskCompleted(UploadTrackPhotoSupport result) {
                                        // The request result is not read. Settings is checked
                                        // again instead, and the host activity is finished only
                                        // when the access-denied flag has cleared; otherwise the
                                        // screen stays for another try. The spinner is stopped in
                                        // both cases, after any finish.
                                        if (!Settings.get(getContext()).isAccessDenied()) {
                                            activity.finish();
                                        }
                                        spinnerProgress.stop();
                                    }
                                    @Override
                                    public void onTaskFailed(String errorString) {
                                        spinnerProgress.stop();
                                    }
                                    // These callbacks have no body, so results of these kinds are
                                    // ignored here.
                                    @Override
                                    public void onTaskGetLikesCompleted(List<TrackLike> result) {
                                    }
                                    @Override
                                    public void onTaskGetCommentsCompleted(List<TrackComment> result) {
                                    }
                                    @Override
                                    public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> result) {
                                    }
                                });
                    }
                });
            }
        });

        return view;
    }
}
